package com.bririzo.newdiamondmp3;

/**
 * Only holds the listener interface; it cannot be instantiated.
 */
final class ItemLoader {
    private ItemLoader() {
    }

    interface ItemLoadListener {
        void onLoaded(LoadResult result);

        /**
         * text is what the failed load returned, code says why it failed.
         */
        void onFailure(String text, int code);
    }
}
