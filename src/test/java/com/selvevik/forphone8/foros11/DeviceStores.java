package com.selvevik.forphone8.foros11;

import com.selvevik.forphone8.foros11.stubs.device.ContactsStoreProvider;
import com.selvevik.forphone8.foros11.stubs.device.MediaStoreProvider;
import com.selvevik.forphone8.foros11.stubs.device.SmsStoreProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers the stand-in ContentProviders of stubs/ for the device's stores
 * (SMS/MMS-SMS store, contacts store, media store) with Robolectric.
 */
public final class DeviceStores {

    private DeviceStores() {
    }

    public static void register() {
        SmsStoreProvider sms = Robolectric.setupContentProvider(SmsStoreProvider.class, "mms-sms");
        ShadowContentResolver.registerProviderInternal("sms", sms);
        Robolectric.setupContentProvider(ContactsStoreProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A fresh event bus, as in a fresh process: screens of earlier tests stay subscribed otherwise.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
