// Stand-in for Firebase's FirebaseOptions (firebase-common, not served on Maven Central): the ids
// and database address an app is set up with.
package com.google.firebase;

public class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String databaseUrl;

    private FirebaseOptions(String applicationId, String apiKey, String databaseUrl) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
    }

    public static class Builder {
        private String applicationId;
        private String apiKey;
        private String databaseUrl;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        /**
         * This stub builds without any check, unlike the real build(), which throws when the
         * application id is unset or blank.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, apiKey, databaseUrl);
        }
    }
}
