package com.qualaro.robin.activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.backend.StandInServer;

/**
 * The store as the stand-in serves it after the merchant changed its config: the data of
 * stubs/data copied to a temporary folder with config.json changed, and the stand-in server
 * (re)started on it. Callers clear the system property standin.data when done.
 */
public final class ChangedConfig {

    /** A change to the config. */
    public interface Change {
        void apply(JSONObject config) throws JSONException;
    }

    private ChangedConfig() {
    }

    public static void serve(Change change) throws IOException, JSONException {
        File data = Files.createTempDirectory("standin").toFile();
        data.deleteOnExit();
        for (String name : new String[] {"catalog.json", "accounts.json", "content.json", "config.json"}) {
            new File(data, name).deleteOnExit();
        }
        for (String name : new String[] {"catalog.json", "accounts.json", "content.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
        }
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/config.json").toPath()), StandardCharsets.UTF_8));
        change.apply(config);
        Files.write(new File(data, "config.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.getPath());
        StandInServer.start();
    }
}
