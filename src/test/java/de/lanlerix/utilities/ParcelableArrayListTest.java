/*
 * Stores info messages in LanlerixPreferences, where adding an equal message a second time leaves
 * a single copy. The stored ListOfMessages then passes through ShowInfoMessageDialog's argument
 * Bundle and a Parcel, the way a fragment's arguments are saved and restored. The test checks that
 * it comes back as an equal ListOfMessages.
 */
package de.lanlerix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.gcm.InfoMessage;
import de.lanlerix.gcm.ListOfMessages;
import de.lanlerix.ui.dialogs.ShowInfoMessageDialog;

/** The stored info messages travel to their dialog as a Parcelable list and come back as a ListOfMessages. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableArrayListTest {

    private static InfoMessage message(String title, String text) {
        InfoMessage m = new InfoMessage();
        m.setTitle(title);
        m.setMessage(text);
        return m;
    }

    @Test
    public void messagesComeBackFromAParcelAsListOfMessages() {
        // Clearing the static instance makes getInstance build a new one for this test.
        ReflectionHelpers.setStaticField(LanlerixPreferences.class, "instance", null);
        LanlerixPreferences prefs = LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.addMessage(message("Hello", "first"));
        prefs.addMessage(message(null, "second"));
        prefs.addMessage(message("Hello", "first"));
        ListOfMessages stored = prefs.getMessages();
        // The repeated message is dropped; freshly built messages compare equal, so equality goes
        // by title and text.
        assertEquals(Arrays.asList(message("Hello", "first"), message(null, "second")), stored);

        // the dialog's arguments, as the fragment manager saves and restores them
        Bundle args = ShowInfoMessageDialog.newInstance(stored).getArguments();
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, readBundle would start reading after the data just
        // written.
        parcel.setDataPosition(0);
        // The class loader lets the parcel rebuild the app's own classes such as ListOfMessages.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        Object messages = restored.getParcelable("messages");
        // The object must come back as the app's own list type, not just as some list.
        assertTrue(messages instanceof ListOfMessages);
        assertEquals(stored, messages);
    }
}
