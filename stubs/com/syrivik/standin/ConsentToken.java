/*
 * Unlike the system's token, every IMediaProjection call except asBinder, canProjectVideo,
 * canProjectAudio and isValid just returns false, 0 or null.
 */
package com.syrivik.standin;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

// Stand-in for the answer of the screen-capture consent screen (the system's, on a device): the
// token it carries under EXTRA_MEDIA_PROJECTION, an IMediaProjection attached to a Binder that
// allows video and sound and stays valid. Android's own MediaProjection works through it.
public final class ConsentToken {

    private ConsentToken() {}

    public static Intent answer() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return binder;
                    case "canProjectVideo": case "canProjectAudio": case "isValid": return true;
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                }
            });
        binder.attachInterface(projection, IMediaProjection.class.getName());

        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }
}
