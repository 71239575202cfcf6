package com.vallezo.informer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object of a notification the server sent: its attributes and the objects of its
 * relationships.
 */
public class NotificationContent {

    public String name;
    public long recordId;
    public final Map<String, String> attributes = new HashMap<>();
    public final Map<String, List<NotificationContent>> relationships = new HashMap<>();

    public NotificationContent(String name, long recordId) {
        this.name = name;
        this.recordId = recordId;
    }

    public void addToRelationship(String relationshipName, NotificationContent object) {
        List<NotificationContent> objects = relationships.get(relationshipName);
        if (objects == null) {
            objects = new ArrayList<>();
            relationships.put(relationshipName, objects);
        }
        objects.add(object);
    }
}
