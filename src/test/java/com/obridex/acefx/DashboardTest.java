/*
 * Checks the main window of a server set up offline. The dashboard shows the test port, storage
 * folder, AE title and identity mode. Its count of studies for today rises after one study is
 * stored through storescu. Its CPU chart gains points between refreshes. Desktop empties the
 * settings table first and puts it back on close.
 */
package com.obridex.acefx;

import static com.obridex.acefx.Desktop.awaitFx;
import static com.obridex.acefx.Desktop.fx;
import static com.obridex.acefx.Desktop.text;
import static com.obridex.acefx.Desktop.textOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.services.VariableFactoryService;

import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.chart.XYChart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class DashboardTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    VariableFactoryService variables;

    @TempDir
    Path tmp;

    @Test
    void aSetUpServerShowsItsDashboardAndTheValuesRefresh() throws Exception {
        try (Desktop desktop = new Desktop(context)) {
            // The ports and AE title rows are saved empty. The asserts below still expect the test
            // port and PuruPacsAce on screen.
            desktop.setUpHospital("", variables.getStorageDir());
            Scene scene = desktop.startedScene();

            awaitFx(() -> String.valueOf(DICOM_PORT).equals(textOf(scene, "#dicomPortValue")));
            assertEquals(variables.getStorageDir(), text(scene, "#storageValue"));
            assertEquals("PuruPacsAce", text(scene, "#dicomValue"));
            assertEquals("Study uid", text(scene, "#identityValue"));
            // Polls until the count is only digits and grouping commas, then drops the commas, so
            // "1,204" becomes 1204. Any other text returns null and keeps the poll going.
            long before = Long.parseLong(awaitFx(() -> textOf(scene, "#studiesTodayValue").matches("[\\d,]+")
                    ? textOf(scene, "#studiesTodayValue") : null).replace(",", ""));

            // The study date is passed as null, so the file carries no study date attribute.
            storescu(dicomFile(tmp, "D4", "Doe^Di", "1.2.826.4.3", "S43", "1.2.826.4.3.1", "1.2.826.4.3.1.1", "CT", null));

            awaitFx(() -> Long.parseLong(textOf(scene, "#studiesTodayValue").replace(",", "")) > before);
            @SuppressWarnings("unchecked")
            XYChart<Number, Number> cpu = (XYChart<Number, Number>) scene.lookup("#cpuChart");
            // The point count of the chart's first series is read on the FX thread. It is then
            // polled until a later refresh adds a point.
            int points = fx(() -> cpu.getData().get(0).getData().size());
            awaitFx(() -> cpu.getData().get(0).getData().size() > points);
            assertTrue(text(scene, "#updatedLabel").startsWith("Updated "));
        }
    }
}
