/*
 * Builds Command replies by hand and checks that CameraModels.from carries over each part: result
 * and names, output parameters as properties, response headers, related cameras with their
 * children, sub-items as cameras, output and event items, and history entries as recordings. Other
 * tests cover an error reply, a transport error built from a code alone, and a null reply. The
 * last test also builds an EventOutputItem and a CameraGroup directly, to check activation and how
 * cameras are counted.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.comm.Command;
import com.velvoza.mobile.ux.RecentHistoryDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/**
 * A reply parsed into a Command (as ServerConnection.parseCommand fills it) becomes CameraModels.
 */
public class CameraModelsTest {

    @Test
    public void okResponseIsCopied() {
        Command reply = new Command();
        reply.setType("Response");
        reply.setName("GetViews");
        reply.setResult("OK");
        reply.addOutputParam("ServerId", "abc");
        RelatedCamera folder = new RelatedCamera("Folder", "Views", "Yes", UUID.randomUUID());
        folder.addChild(new RelatedCamera("Camera", "Door", null, UUID.randomUUID()));
        reply.addItem(folder);
        // SubItems/Item Id, Name, Type, SubsCount, SrcWidth, SrcHeight
        Command.SubItem sub = new Command.SubItem("cam-1", "Lobby", "Camera", "2");
        // Count and sizes go in as strings and come back as ints, for example "2" as 2 and "1920"
        // as 1920.
        sub.setSourceSize("1920", "1080");
        reply.addSubItem(sub);
        // OEHeaderGroup Name="Outputs": a title item, then ObjectId/Name/CameraId items
        List<Command.CommandItem> outputs = new ArrayList<>();
        outputs.add(reply.new CommandItem("out-1", "Siren", "cam-1"));
        reply.addOutputItems(outputs);
        // This entry becomes the first recording, keeping its start and end.
        reply.addHistoryEntry(new RecentHistoryDialog.RecordingRange(1000L, 2000L));
        Map<String, String> headers = new HashMap<>();
        headers.put("Server", "Test");

        CameraModels models = CameraModels.from(reply, headers);

        assertEquals("OK", models.getResult());
        // For an OK reply the status repeats the result.
        assertEquals("OK", models.getStatus());
        assertEquals("Response", models.getType());
        assertEquals("GetViews", models.getName());
        assertEquals(0, models.getErrorCode());
        assertEquals("abc", models.getProperties().get("ServerId"));
        assertEquals("Test", models.getResponseHeaders().get("Server"));
        assertEquals(1, models.getRelatedCameras().size());
        // The folder's child is reached through getItems, and the single folder is the one related
        // camera.
        assertEquals("Door", models.getItems().get(0).getChildren().get(0).getName());

        CameraModels.CameraItem camera = models.getCameras().get(0);
        assertEquals("cam-1", camera.getId());
        assertEquals("Lobby", camera.getName());
        assertEquals("Camera", camera.getType());
        assertEquals(2, camera.getCount());
        assertEquals(1920, camera.getWidth());
        assertEquals(1080, camera.getHeight());

        CameraModels.EventOutputItem output = models.getOutputs().get(0).get(0);
        assertEquals("out-1", output.getName());
        assertEquals("Siren", output.getTitle());
        // An output item built from the reply is activatable, unlike the one built with false in
        // the last test.
        assertTrue(output.isActivatable());
        // No event items were added, so the list is empty rather than null.
        assertTrue(models.getEvents().isEmpty());

        assertEquals(1000L, models.getRecordings().get(0).getStartTime());
        assertEquals(2000L, models.getRecordings().get(0).getEndTime());
    }

    @Test
    public void errorResponseGivesItsCode() {
        Command reply = new Command("Response", "Error", "Wrong credentials");
        reply.setErrorCode(23);

        CameraModels models = CameraModels.from(reply, null);

        assertEquals("Error", models.getResult());
        assertEquals(23, models.getErrorCode());
        // For an error reply the status code is the same as the error code.
        assertEquals(23, models.getStatusCode());
        assertEquals("Wrong credentials", models.getErrorMessage());
        // A null header map gives an empty one.
        assertTrue(models.getResponseHeaders().isEmpty());
    }

    @Test
    public void transportErrorKeepsItsCode() {
        // A Command built from a code alone is read as an Error result that carries the code.
        CameraModels models = CameraModels.from(new Command(9997), null);
        assertEquals("Error", models.getResult());
        assertEquals(9997, models.getErrorCode());
        // The int constructor keeps the code exactly as given, -1 included.
        assertEquals(-1, new CameraModels(-1).getErrorCode());
        // A null reply gives null rather than an empty model.
        assertNull(CameraModels.from(null, null));
    }

    @Test
    public void groupTitleIsNotActivatable() {
        Command reply = new Command("Response", "OK", null);
        List<Command.CommandItem> events = new ArrayList<>();
        events.add(reply.new CommandItem("ev-1", "Motion", "cam-1"));
        reply.addEventItems(events);
        CameraModels.CameraGroup group = new CameraModels.CameraGroup("v1", "View", "View", "1");
        group.addItem(new CameraModels.CameraItem("c1", "Cam", "Camera", null));

        CameraModels models = CameraModels.from(reply, null);

        assertEquals("Motion", models.getEvents().get(0).get(0).getTitle());
        assertFalse(new CameraModels.EventOutputItem(null, "Group", "cam-1", false).isActivatable());
        // The group counts the one camera added to it, while that camera, built with a null count,
        // reports 0.
        assertEquals(1, group.getCount());
        assertEquals("c1", group.getCameras().get(0).getId());
        assertEquals(0, group.getItems().get(0).getCount());
    }
}
