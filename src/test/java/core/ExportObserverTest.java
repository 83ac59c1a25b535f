/*
 * Uses MainApplication directly, without any screen. server builds a ServerInfo with a single
 * loopback address at standIn's port, then each test runs validateServer and login in that order
 * before reading the session's views or a view's cameras. The wrong-password case is checked both
 * through the app's error mapping and through the raw client callback.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import alarmfilter.ServerAddress;
import app.model.CameraModels;
import app.model.CameraModels.CameraItem;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ux.JobTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the client against the stand-in server as the app does: validateServer races
 * the connect (ConnectionRacer), then login, then views and cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportObserverTest extends JobTestBase {

    private ServerInfo server(String user, String password) {
        // Only the name, user, password, enabled flag and address matter here, so the other fields
        // are empty or zero.
        ServerInfo server = new ServerInfo(0, "Stand-in", "", user, password, ServerInfo.FLAG_ENABLED, "", "", null,
                "", "", 0, "", "");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("127.0.0.1", standIn.port(), -1));
        server.setAddresses(addresses);
        return server;
    }

    @Test
    public void goodPasswordGetsSessionThenViewsAndCameras() {
        ServerInfo server = server("admin", "admin123");
        // A null result means no error, for validation and login alike.
        assertNull(app.validateServer(server));
        assertNull(app.login(server));
        assertNotNull(app.getConnectionSession());

        List<String> views = new ArrayList<>();
        for (CameraItem view : app.getConnectionSession().getViews()) {
            views.add(view.getName());
        }
        // List equality, so the order of the views matters as well.
        assertEquals(List.of("Default view", "Front"), views);

        List<String> cameras = new ArrayList<>();
        // Cameras are fetched by the view's id, not its name.
        for (CameraItem camera : app.fetchCamerasForView("9d5e0c1a-0000-4000-8000-000000000010")) {
            cameras.add(camera.getName());
        }
        assertEquals(List.of("Lobby", "Warehouse"), cameras);
    }

    @Test
    public void wrongPasswordGivesItsErrorCode() {
        ServerInfo server = server("admin", "wrong");
        assertNull(app.validateServer(server));
        // the app maps the server's code 15 (wrong user name or password) to its login error 9
        assertEquals(9, app.login(server).getCode());

        // A one-element array lets the lambda store its result, since lambdas capture only
        // effectively final locals. The assertions need the callback to have run by the time login
        // returns.
        CameraModels[] error = new CameraModels[1];
        MainApplication.serverClient.login("admin", "wrong", server.getUserId(), null, result -> error[0] = result);
        assertEquals("Error", error[0].getResult());
        // The raw client reports the server's own code, unlike the mapped 9 above.
        assertEquals(15, error[0].getErrorCode());
    }
}
