package de.lanlerix.ui.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;
import de.lanlerix.R;
import de.lanlerix.StandIn;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.dto.user.Vehicle;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.LanlerixPreferences;

/** The car wizard adds or changes the user's car on the backend and stores it. */
@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

    @Test
    public void addCarThroughMakeModelTrimYearAndListColour() throws Exception {
        LanlerixPreferences prefs = newUser();
        CarActivity wizard = AppRun.open(CarActivity.class, new Intent(RuntimeEnvironment.getApplication(), CarActivity.class));
        // The no-car button starts the add path, as opposed to change_car_button used below.
        wizard.findViewById(R.id.no_car_button).performClick();

        pick(wizard, CarMakeFragment.class, "Volkswagen");
        pick(wizard, CarModelFragment.class, "Golf");
        assertEquals(wizard.getString(R.string.car_dialog_no_trim), items(wizard, CarTrimFragment.class).get(0));
        pick(wizard, CarTrimFragment.class, wizard.getString(R.string.car_dialog_no_trim));
        pick(wizard, CarYearFragment.class, "2010");
        ColorPickerFragment colour = (ColorPickerFragment) await(wizard, ColorPickerFragment.class);
        ((Spinner) colour.getView().findViewById(R.id.car_color_spinner)).setSelection(4);
        // The test expects spinner index 4, set on the line above, to store "#C62828" (391).
        colour.getView().findViewById(R.id.car_color_button).performClick();
        await(wizard, CarOverviewFragment.class);

        Vehicle car = prefs.readUser().getCurrentVehicle();
        assertEquals("Golf", car.getModel());
        assertEquals("", car.getTrim());
        assertEquals(Integer.valueOf(2010), car.getYear());
        assertEquals("#C62828", car.getColorWithHashKey());
        // The "carId" preference must hold the id of the current vehicle.
        assertEquals(car.getId(), prefs.getString("carId", null));
        // The backend's user document must name the new car's id, so the add reached the server
        // and did not stay only local.
        assertTrue(AppRun.call("GET", "/user", prefs.getString(Constants.LANLERIX_TOKEN, null), null).contains(car.getId()));
        assertEquals("Golf", ((android.widget.TextView) wizard.findViewById(R.id.car_overview_model)).getText().toString());
    }

    @Test
    public void changeCarSkipsTrimAndYearForASingleModelAndTakesThePickedColour() throws Exception {
        LanlerixPreferences prefs = newUser();
        String token = prefs.getString(Constants.LANLERIX_TOKEN, null);
        // Seeds an existing car on the backend, then runs startup so the preferences load it and
        // its id can be compared after the change.
        AppRun.call("POST", "/vehicle", token, "{\"make\":\"BMW\",\"model\":\"i3\",\"trim\":\"\",\"year\":2013,\"color\":\"#000000\"}");
        AppRun.startup();
        String id = prefs.readUser().getCurrentVehicle().getId();
        CarActivity wizard = AppRun.open(CarActivity.class, new Intent(RuntimeEnvironment.getApplication(), CarActivity.class));
        wizard.findViewById(R.id.change_car_button).performClick();

        pick(wizard, CarMakeFragment.class, "Volkswagen");
        // After e-Golf the wizard goes straight to the colour step with no trim or year pick, yet
        // the year 2014 is stored (422).
        pick(wizard, CarModelFragment.class, "e-Golf");
        ColorPickerFragment colour = (ColorPickerFragment) await(wizard, ColorPickerFragment.class);
        View root = colour.getView();
        ((Spinner) root.findViewById(R.id.car_color_spinner)).setSelection(9);
        // Running the main looper lets the spinner's selection handler show the colour picker,
        // whose visibility is checked next.
        shadowOf(Looper.getMainLooper()).idle();
        ColorPicker picker = (ColorPicker) root.findViewById(R.id.picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        picker.setColor(0xFF3366CC);
        root.findViewById(R.id.car_color_button).performClick();
        await(wizard, CarOverviewFragment.class);

        Vehicle car = prefs.readUser().getCurrentVehicle();
        // The same id and a single vehicle (423) mean the change replaces the car instead of
        // adding a second one.
        assertEquals(id, car.getId());
        assertEquals("e-Golf", car.getModel());
        assertEquals(Integer.valueOf(2014), car.getYear());
        assertEquals(1, prefs.readUser().getVehicles().size());
        String user = AppRun.call("GET", "/user", token, null);
        // The user document is the failure message. It must name e-Golf and no longer name i3.
        assertTrue(user, user.contains("e-Golf") && !user.contains("i3"));
        // The expected value keeps the low 24 bits of the picker's own colour as six uppercase hex
        // digits: 0xFF3366CC gives "#3366CC". The colour is read back from the picker, not taken
        // from the value set.
        assertEquals(String.format("#%06X", 0xFFFFFF & picker.getColor()), car.getColorWithHashKey());
    }

    @Test
    public void addingAgainAfterAFailedAddAddsTheCar() throws Exception {
        LanlerixPreferences prefs = newUser();
        CarActivity wizard = AppRun.open(CarActivity.class, new Intent(RuntimeEnvironment.getApplication(), CarActivity.class));
        wizard.findViewById(R.id.no_car_button).performClick();
        pick(wizard, CarMakeFragment.class, "Volkswagen");
        pick(wizard, CarModelFragment.class, "e-Golf");
        View colour = await(wizard, ColorPickerFragment.class).getView();

        // the first add is refused (the backend does not know the token it is sent with)
        Backend backend = Backend.getInstance(wizard);
        // Keeps the real token so it can be put back after the refused add.
        String token = ReflectionHelpers.getField(backend, "token");
        // With a token the backend does not know, the next add is refused and an error dialog
        // appears.
        ReflectionHelpers.setField(backend, "token", "unknown");
        colour.findViewById(R.id.car_color_button).performClick();
        StandIn.waitFor("the error", 10, () -> wizard.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
        // The real token goes back before the second click, so the retry from the same colour step
        // must succeed.
        ReflectionHelpers.setField(backend, "token", token);
        colour.findViewById(R.id.car_color_button).performClick();
        await(wizard, CarOverviewFragment.class);

        assertEquals("e-Golf", prefs.readUser().getCurrentVehicle().getModel());
        assertTrue(AppRun.call("GET", "/user", token, null).contains("e-Golf"));
    }

    /**
     * The account is made and startup runs before the preferences are fetched, so they belong to
     * the new user.
     */
    private static LanlerixPreferences newUser() throws Exception {
        AppRun.freshProcess();
        AppRun.account("car");
        AppRun.startup();
        return LanlerixPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Waits until the wizard shows a step of this type (the backend answered). */
    private static Fragment await(final CarActivity wizard, final Class<? extends Fragment> step) throws Exception {
        // Checks the type of whatever fragment currently fills content_frame, so an earlier step
        // still on screen keeps the wait going.
        StandIn.waitFor(step.getSimpleName(), 10, () -> step.isInstance(wizard.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return wizard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static List<String> items(CarActivity wizard, Class<? extends Fragment> step) throws Exception {
        // The rows sit in the step view's android.R.id.list. Each item is cast to String, so
        // adapters must hold plain labels.
        ListAdapter adapter = ((ListView) await(wizard, step).getView().findViewById(android.R.id.list)).getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    /** Taps the row with this label in the step's list. */
    private static void pick(CarActivity wizard, Class<? extends Fragment> step, String label) throws Exception {
        // indexOf gives -1 for a missing label, which fails the assertion with a message naming
        // the label and the step.
        int position = items(wizard, step).indexOf(label);
        assertTrue(label + " in " + step.getSimpleName(), position >= 0);
        ListView list = (ListView) await(wizard, step).getView().findViewById(android.R.id.list);
        // performItemClick needs a row view; one is built from the adapter with no view to reuse,
        // and the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
