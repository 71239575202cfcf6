package com.vallezo.informer.model;

import com.vallezo.informer.Util;
import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.annotation.InformerCommandCollectionAttribute;
import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.QueueContext;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the commands: serializes a command to XML from its annotated fields and rebuilds it
 * from that XML.
 * <p>
 * The root element is the command's name. A non-null {@code @InformerAttribute} field becomes
 * {@code <name>value</name>}; a collection whose element class carries {@code @InformerCommand}
 * becomes {@code <wrapper><name>fields</name>...</wrapper>}; a {@code @InformerCommandCollectionAttribute}
 * collection becomes {@code <wrapper><name>value</name>...</wrapper>}. The execution XML sent to
 * the server leaves out excluded fields; the persistence XML keeps them and the local-execution
 * flag. Dates are ISO-8601 in UTC, null values are left out.
 * </p>
 */
public abstract class AbstractNotificationCommand implements NotificationCommand {

    private static final String REQUIRES_EXECUTION = "requiresexecution";

    private String profileName;
    private String guid = UUID.randomUUID().toString();
    private long localId;
    private long queueId;
    private boolean requiresExecution = true;

    @Override
    public long getNotificationId() {
        return -1;
    }

    @Override
    public abstract String getName();

    @Override
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public String getGUID() {
        return guid;
    }

    @Override
    public void setGUID(String guid) {
        this.guid = guid;
    }

    @Override
    public long getLocalId() {
        return localId;
    }

    @Override
    public void setLocalId(long id) {
        localId = id;
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public void setQueueId(long id) {
        queueId = id;
    }

    @Override
    public String getExecutionXml(QueueContext context) throws ISException {
        return toXml(false);
    }

    @Override
    public String getPersistenceXml(QueueContext context) throws ISException {
        return toXml(true);
    }

    @Override
    public void setPersistenceXml(QueueContext context, String xml) throws ISException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            requiresExecution = Boolean.parseBoolean(root.getAttribute(REQUIRES_EXECUTION));
            readFields(root, this);
        } catch (Exception e) {
            throw new ISContentException("Can't rebuild " + getName() + " from its XML", e);
        }
    }

    @Override
    public QueuedJob findDependency(QueueContext context) throws ISException {
        return null;
    }

    @Override
    public boolean requiresLocalExecution() {
        return requiresExecution;
    }

    @Override
    public void setRequiresExecution(boolean requiresExecution) {
        this.requiresExecution = requiresExecution;
    }

    @Override
    public void executeLocally(QueueContext context) throws ISException {
    }

    @Override
    public void rollback(QueueContext context) throws ISException {
    }

    @Override
    public void onError(Exception error, QueueContext context) throws ISException {
    }

    @Override
    public boolean onDependencyCompleted(QueueContext context, QueuedJob dependency, QueuedJob dependent) throws ISException {
        return false;
    }

    @Override
    public void onPreServerExecution(QueueContext context) throws ISException {
    }

    @Override
    public void onPostServerExecution(QueueContext context) throws ISException {
    }

    private String toXml(boolean persist) throws ISException {
        StringBuilder out = new StringBuilder("<").append(getName());
        if (guid != null) {
            out.append(" guid=\"").append(escape(guid)).append('"');
        }
        if (persist) {
            out.append(' ').append(REQUIRES_EXECUTION).append("=\"").append(requiresExecution).append('"');
        }
        out.append('>');
        try {
            writeFields(out, this, persist);
        } catch (IllegalAccessException e) {
            throw new ISContentException("Can't serialize " + getName(), e);
        }
        return out.append("</").append(getName()).append('>').toString();
    }

    private static void writeFields(StringBuilder out, Object bean, boolean persist) throws IllegalAccessException {
        for (Field field : fields(bean.getClass())) {
            InformerAttribute attribute = field.getAnnotation(InformerAttribute.class);
            InformerCommandCollectionAttribute values = field.getAnnotation(InformerCommandCollectionAttribute.class);
            InformerCommand line = itemType(field).getAnnotation(InformerCommand.class);
            Object value = field.get(bean);
            if (value == null || (attribute != null && attribute.exclude() && !persist)) {
                continue;
            }
            if (attribute != null) {
                element(out, attribute.name(), value);
                continue;
            }
            String wrapper = values != null ? values.wrapper() : line.wrapper();
            Collection<?> items = (Collection<?>) value;
            out.append('<').append(wrapper).append(items.isEmpty() ? "/>" : ">");
            if (items.isEmpty()) {
                continue;
            }
            for (Object item : items) {
                if (values != null) {
                    element(out, values.name(), item);
                } else {
                    out.append('<').append(line.name()).append('>');
                    writeFields(out, item, persist);
                    out.append("</").append(line.name()).append('>');
                }
            }
            out.append("</").append(wrapper).append('>');
        }
    }

    private static void element(StringBuilder out, String name, Object value) {
        if (value == null) {
            return;
        }
        String text;
        if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            text = format.format((Date) value);
        } else {
            text = escape(String.valueOf(value));
        }
        out.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void readFields(Element element, Object bean) throws ReflectiveOperationException {
        for (Field field : fields(bean.getClass())) {
            InformerAttribute attribute = field.getAnnotation(InformerAttribute.class);
            InformerCommandCollectionAttribute values = field.getAnnotation(InformerCommandCollectionAttribute.class);
            InformerCommand line = itemType(field).getAnnotation(InformerCommand.class);
            Element child = child(element, attribute != null ? attribute.name() : values != null ? values.wrapper() : line.wrapper());
            Object value = null;
            if (child != null && attribute != null) {
                value = decode(child.getTextContent(), field.getType());
            } else if (child != null) {
                List<Object> items = new ArrayList<>();
                for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element && values != null) {
                        items.add(decode(node.getTextContent(), itemType(field)));
                    } else if (node instanceof Element) {
                        Object item = itemType(field).getDeclaredConstructor().newInstance();
                        readFields((Element) node, item);
                        items.add(item);
                    }
                }
                value = items;
            }
            field.set(bean, value);
        }
    }

    private static Element child(Element element, String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Object decode(String text, Class<?> type) throws ReflectiveOperationException {
        if (type == String.class) {
            return text;
        }
        if (type == Date.class) {
            return Util.parseISO8601DateString(text);
        }
        return type.getMethod("valueOf", String.class).invoke(null, text);
    }

    /**
     * @return The fields of the class and its superclasses that take part in the XML.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(InformerAttribute.class)
                        || field.isAnnotationPresent(InformerCommandCollectionAttribute.class)
                        || itemType(field).isAnnotationPresent(InformerCommand.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * @return The element class of a collection field, or Object.
     */
    private static Class<?> itemType(Field field) {
        Type type = field.getGenericType();
        if (Collection.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (item instanceof Class) {
                return (Class<?>) item;
            }
        }
        return Object.class;
    }
}
