// Stand-in for the AdinCube SDK's NativeAdViewBinding: the layout binding the app builds; unused since no native ad is ever shown.
package com.adincube.sdk.nativead;

public class NativeAdViewBinding {
    public static class Builder {
        /**
         * All ids are dropped here, whereas the SDK's builder keeps them.
         */
        public Builder(int layoutResId) {
        }

        public Builder withTitleViewId(int id) {
            return this;
        }

        public Builder withCallToActionViewId(int id) {
            return this;
        }

        public Builder withDescriptionViewId(int id) {
            return this;
        }

        public Builder withRatingViewId(int id) {
            return this;
        }

        public Builder withIconViewId(int id) {
            return this;
        }

        public Builder withCoverViewId(int id) {
            return this;
        }

        public NativeAdViewBinding build() {
            return new NativeAdViewBinding();
        }
    }
}
