package com.sellalia.common.catalog;

import com.sellalia.common.AppFeatures;

public final class CatalogAppState extends AppFeatures {

        public int faqPageMode = 0;
        public int privacyPolicyPageMode = 0;
        public int termsOfUsePageMode = 0;
        public int subscriptionTermsPageMode = 0;
        public int contactUsMode = 0;
        /**
         * cdpStyle starts at 1 (video page), while every other mode starts at 0.
         */
        public int cdpStyle = 1;

        public boolean favoritesEnabled;
        public boolean historyEnabled;
        public boolean searchMenuEnabled;
        public boolean autoPlaySettingEnabled;
        public boolean socialLinksEnabled;
        public boolean launchLocationAdEnabled;

        public static CatalogAppState catalogInstance;

        @Override
        public final void register() {
            super.register();
            // catalogInstance is null until register() runs and then refers to the last registered
            // instance.
            catalogInstance = this;
        }

}
