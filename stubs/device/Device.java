/*
 * Gives a Robolectric run what a phone has and the host lacks: a default ringtone in
 * Settings.System that Robolectric's media player can play (a one-hour clip), and the contacts
 * stand-in registered for ContactsContract.AUTHORITY.
 */
package device;

import android.app.Application;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Device {

    private Device() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }
}
