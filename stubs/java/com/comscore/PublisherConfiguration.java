/* Stand-in for comScore's publisher settings (see Analytics). */
package com.comscore;

/**
 * Builder keeps only a publisher id, which build() copies.
 */
public final class PublisherConfiguration {
    final String publisherId;

    PublisherConfiguration(String publisherId) {
        this.publisherId = publisherId;
    }

    public static final class Builder {
        private String publisherId;

        public Builder publisherId(String id) {
            publisherId = id;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(publisherId);
        }
    }
}
