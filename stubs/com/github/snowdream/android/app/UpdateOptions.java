// Stand-in for the snowdream updater's UpdateOptions (not served): where and how often to check for an update.
package com.github.snowdream.android.app;

import android.content.Context;

public class UpdateOptions {
    final String checkUrl;
    final UpdatePeriod updatePeriod;
    final boolean checkPackageName;

    private UpdateOptions(Builder builder) {
        checkUrl = builder.checkUrl;
        updatePeriod = builder.updatePeriod;
        checkPackageName = builder.checkPackageName;
    }

    public static class Builder {
        private String checkUrl;
        private UpdatePeriod updatePeriod = new UpdatePeriod(0);
        private boolean checkPackageName;

        public Builder(Context context) {
        }

        public Builder checkUrl(String checkUrl) {
            this.checkUrl = checkUrl;
            return this;
        }

        /**
         * Only JSON is read.
         */
        public Builder updateFormat(UpdateFormat updateFormat) {
            return this;
        }

        public Builder updatePeriod(UpdatePeriod updatePeriod) {
            this.updatePeriod = updatePeriod;
            return this;
        }

        /**
         * When set, an update that names another package is not offered.
         */
        public Builder checkPackageName(boolean checkPackageName) {
            this.checkPackageName = checkPackageName;
            return this;
        }

        public UpdateOptions build() {
            return new UpdateOptions(this);
        }
    }
}
