package com.obridex;

import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.services.VariableFactoryService;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings rows that setup (InitController) saves for the cloud stand-in's hospital SUNRISE
 * (stubs/cloud/hospitals.json, online, cluster standin-west): what the cloud jobs after setup start
 * from, since the stand-in refuses activation. The rows for this computer's listeners and folders
 * (AE title, ports, storage folder) are left as they are. {@link #close()} puts back what was there.
 * Settings are read when the program starts, so both end with that start-up load.
 */
public final class SetupRows implements AutoCloseable {

    /**
     * Map.ofEntries gives no iteration order. The order does not matter, because variables.load()
     * runs only after every row is saved.
     */
    public static final Map<String, String> SUNRISE = Map.ofEntries(
            Map.entry("email", "admin@sunrise-hospital.example"),
            Map.entry("hospital_code", "SUNRISE"),
            Map.entry("online_allowed", "true"),
            Map.entry("approach", "2"),
            Map.entry("property_cluster", "standin-west"),
            Map.entry("gc_project_id", "puru-standin"),
            Map.entry("gc_dataset", "west-dataset"),
            Map.entry("gc_datastore", "west-dicom-store"),
            Map.entry("gc_region", "asia-south1"),
            Map.entry("fb_collection", "prod-sunrise-studies"),
            Map.entry("firestore_url", "https://puru-standin.firebaseio.example"),
            Map.entry("storage_bucket", "puru-standin-west"),
            Map.entry("pre_upload_modalities", "CR,DX"),
            Map.entry("init", "1"));

    private final PuruPropertyRepository repository;
    private final VariableFactoryService variables;
    /**
     * A null value means the row did not exist before.
     */
    private final Map<String, String> before = new HashMap<>();

    private SetupRows(PuruPropertyRepository repository, VariableFactoryService variables) {
        this.repository = repository;
        this.variables = variables;
    }

    /** Saves the rows, keeping what they replace. */
    public static SetupRows save(PuruPropertyRepository repository, VariableFactoryService variables) {
        SetupRows rows = new SetupRows(repository, variables);
        SUNRISE.forEach((name, value) -> {
            // The old value is recorded before it is overwritten.
            rows.before.put(name, repository.findById(name).map(PuruProperty::getValue).orElse(null));
            repository.save(new PuruProperty(name, value));
        });
        variables.load();
        return rows;
    }

    @Override
    public void close() {
        // Rows that were absent are deleted rather than saved, so they stay absent.
        before.forEach((name, value) -> {
            if (value == null) {
                repository.deleteById(name);
            } else {
                repository.save(new PuruProperty(name, value));
            }
        });
        // The settings service keeps the values it loaded, so without this reload it would still
        // hold SUNRISE's values.
        variables.load();
    }
}
