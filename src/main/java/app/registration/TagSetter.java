/*
 * Sets a named tag value in a scope, sending it to the server only when the local copy is missing
 * or differs, then saving the returned Tag. Lookups use "tags:<scope>:<name>" keys in the store of
 * NotificationsHost.instance, falling back to an older "tags:<name>" key whose data is copied to
 * the scoped key.
 */
package app.registration;

import b.c.Logger;
import b.d.i.Tag;

import java.util.Objects;

import org.json.JSONObject;

public class TagSetter implements Runnable {
    public final NotificationsHost client;
    public final String tagName;
    public final String tagValue;
    public final Tag.TagScope scope;

    public TagSetter(NotificationsHost client, Tag.TagScope scope, String tagName, String tagValue) {
        this.client = client;
        this.scope = scope;
        this.tagName = tagName;
        this.tagValue = tagValue;
    }

    public void run() {
        NotificationsHost client = this.client;
        Tag.TagScope scope = this.scope;
        String tagName = this.tagName;
        String tagValue = this.tagValue;
        Objects.requireNonNull(client);

        Tag tag = null;
        // A null name ends the run with nothing sent or saved.
        if (tagName == null) {
            Objects.requireNonNull(client.logger);
            return;
        } else if (tagName.length() != 0) {
            NotificationsHost instance = NotificationsHost.instance;
            // scope must be non-null here, since toString() is called on it.
            String key = String.format("tags:%s:%s", scope.toString(), tagName);
            // Retrieve the data from the storage and convert the JSONObject to the Tag instance.
            JSONObject tagJson = instance.store.get(key);
            if (tagJson != null) {
                tag = new Tag(tagJson);
            } else {
                // Migrate the older data to the new data schema.
                key = String.format("tags:%s", tagName);
                tagJson = instance.store.get(key);
                if (tagJson != null) {
                    tag = new Tag(tagJson);
                    // Saving under the scoped key lets later runs find the tag without the older
                    // lookup.
                    Tag.save(tag, scope, tagName);
                }
            }
        }

        // Send the tag to the server if the tag doesn't exist or the value has been changed.
        if (tag == null || (tagValue != null && !tagValue.equalsIgnoreCase(tag.value))) {
            Tag sentTag;

            if (!client.isInitialized()) {
                Logger logger = client.logger;
                String.format("setTag registering client timeout. (name: %s, value: %s)", tagName, tagValue);
                Objects.requireNonNull(logger);
                return;
            }
            Logger logger = client.logger;
            String.format("Sending tag... (name: %s, value: %s)", tagName, tagValue);
            Objects.requireNonNull(logger);
            // The endpoint comes from the record on NotificationsHost.instance, while the app ID
            // and key come from client.
            sentTag = Tag.create(NotificationsHost.instance.record.endpoint, client.appId, client.appKey, scope, tagName, tagValue);
            Logger successLogger = client.logger;
            String.format("Sending tag success (name: %s, value: %s)", tagName, tagValue);
            Objects.requireNonNull(successLogger);

            // Save tag
            Tag.save(sentTag, scope, tagName);
        } else {
            Logger logger = client.logger;
            String.format("Tag exists with the same value. (name: %s, value: %s)", tagName, tagValue);
            Objects.requireNonNull(logger);
        }
    }
}
