package com.vallezo.informer.service.xml.catalog;

import com.vallezo.informer.Util;
import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.model.CatalogEntry;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a catalog whose class marks its fields with {@link InformerAttribute}: each
 * {@code <attribute name>} of an object goes to the field of that name (dotted names such as
 * "INVENTORY.INVENTORYID" included). Text is read as the field's type: String, Long, Integer,
 * Double, Boolean (true/1/Y) or Date (ISO-8601).
 */
public class AnnotatedCatalogDataHandler<T extends CatalogEntry> extends OrmLiteCatalogDataHandler<T> {

    private final Map<String, Field> fields = new HashMap<>();

    public AnnotatedCatalogDataHandler(Class<T> entryClass) throws ConfigurationException {
        super(entryClass);
        for (Class<?> c = entryClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InformerAttribute attribute = field.getAnnotation(InformerAttribute.class);
                if (attribute != null) {
                    field.setAccessible(true);
                    fields.put(attribute.name(), field);
                }
            }
        }
        if (fields.isEmpty()) {
            throw new ConfigurationException(entryClass.getName() + " has no @InformerAttribute field");
        }
    }

    @Override
    protected void setAttributes(T object, Map<String, String> attributes) throws ISContentException {
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            String text = attributes.get(entry.getKey());
            Class<?> type = entry.getValue().getType();
            try {
                Object value = text == null || type == String.class ? text
                        : type == Long.class ? Long.valueOf(text)
                        : type == Integer.class ? Integer.valueOf(text)
                        : type == Double.class ? Double.valueOf(text)
                        : type == Boolean.class ? (Object) (text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("Y"))
                        : type == Date.class ? Util.parseISO8601DateString(text)
                        : null;
                entry.getValue().set(object, value);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new ISContentException("Bad value of " + entry.getKey() + ": " + text, e);
            }
        }
    }
}
