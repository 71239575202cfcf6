package com.vallezo.informer.service.xml.catalog;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.vallezo.informer.Constants;
import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.xml.XmlUtils;

import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores catalog pages through ORMLite, upserting by record id. Per page, in one transaction:
 * onPageStart; per object onObjectStart (on the stored row, or a new one), the attributes,
 * beforeObjectComplete, the save, afterObjectComplete; beforePageComplete; the operations queued on
 * the page's {@link CatalogTransaction}. After the commit: afterPageComplete.
 */
public abstract class OrmLiteCatalogDataHandler<T extends CatalogEntry> implements CatalogDataHandler {

    protected static final Logger LOGGER = Constants.INFORMER_DATA_LOGGER;

    private final Class<T> entryClass;
    private final Set<Long> delivered = new HashSet<>();

    protected OrmLiteCatalogDataHandler(Class<T> entryClass) {
        this.entryClass = entryClass;
    }

    /**
     * Sets the object's catalog fields from the attributes of its {@code <object>}; a field whose
     * attribute is missing becomes null.
     */
    protected abstract void setAttributes(T object, Map<String, String> attributes) throws ISException;

    protected void onPageStart(CatalogSyncContext ctx, CatalogTransaction<T> trans) throws ISException {
    }

    protected void onObjectStart(CatalogSyncContext ctx, CatalogTransaction<T> trans, T object) throws ISException {
    }

    protected void beforeObjectComplete(CatalogSyncContext ctx, CatalogTransaction<T> trans, T object) throws ISException {
    }

    protected void afterObjectComplete(CatalogSyncContext ctx, CatalogTransaction<T> trans, T object) throws ISException {
    }

    protected void beforePageComplete(CatalogSyncContext ctx, CatalogTransaction<T> trans) throws ISException {
    }

    protected void afterPageComplete(CatalogSyncContext ctx) {
    }

    @Override
    public void processPage(CatalogSyncContext ctx, String pageXml) throws ISException {
        Map<Long, Map<String, String>> entries = parse(ctx, pageXml);
        try {
            Dao<T, Long> dao = ctx.informerClient.getCatalogDao(entryClass);
            TransactionManager.callInTransaction(dao.getConnectionSource(), () -> {
                apply(ctx, dao, entries);
                return null;
            });
        } catch (SQLException e) {
            if (e.getCause() instanceof ISException) {
                throw (ISException) e.getCause();
            }
            throw new SqlPersistenceException("Failed to store a page of " + ctx.catalog, e);
        }
        afterPageComplete(ctx);
    }

    @Override
    public void deleteUndelivered(CatalogSyncContext ctx) throws ISException {
        try {
            Dao<T, Long> dao = ctx.informerClient.getCatalogDao(entryClass);
            TransactionManager.callInTransaction(dao.getConnectionSource(), () -> {
                for (T row : dao.queryBuilder().selectColumns("id", "recordid").where().gt("recordid", new SelectArg(0L)).query()) {
                    if (!delivered.contains(row.getRecordId())) {
                        dao.delete(row);
                    }
                }
                return null;
            });
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
    }

    private void apply(CatalogSyncContext ctx, Dao<T, Long> dao, Map<Long, Map<String, String>> entries) throws Exception {
        Dao<Catalog, Long> catalogs = ctx.informerClient.getCatalogDao(Catalog.class);
        if (catalogs.queryBuilder().where().eq("notification", new SelectArg(ctx.profile)).and().eq("name", new SelectArg(ctx.catalog)).queryForFirst() == null) {
            catalogs.create(new Catalog(ctx.profile, ctx.catalog, entryClass.getName()));
        }

        CatalogTransaction<T> trans = new CatalogTransaction<>();
        onPageStart(ctx, trans);
        for (Map.Entry<Long, Map<String, String>> entry : entries.entrySet()) {
            T object = dao.queryBuilder().where().eq("recordid", new SelectArg(entry.getKey())).queryForFirst();
            if (entry.getValue() == null) {
                if (object != null) {
                    dao.delete(object);
                }
                continue;
            }
            if (object == null) {
                object = entryClass.getDeclaredConstructor().newInstance();
                object.setRecordId(entry.getKey());
            }
            onObjectStart(ctx, trans, object);
            setAttributes(object, entry.getValue());
            beforeObjectComplete(ctx, trans, object);
            dao.createOrUpdate(object);
            afterObjectComplete(ctx, trans, object);
            delivered.add(entry.getKey());
        }
        beforePageComplete(ctx, trans);
        for (CatalogTransaction.Operation<T> operation : trans.operations) {
            operation.execute(dao);
        }
    }

    /**
     * Reads the page (PROTOCOL 2.4) into its header, put in ctx, and its entries by record id in
     * page order: the attributes of each object, or null for a deleted entry.
     */
    private static Map<Long, Map<String, String>> parse(CatalogSyncContext ctx, String pageXml) throws ISException {
        Map<Long, Map<String, String>> entries = new LinkedHashMap<>();
        try {
            XmlUtils.parse(pageXml, new DefaultHandler() {
                private final StringBuilder text = new StringBuilder();
                private Map<String, String> attributes;
                private String name;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    text.setLength(0);
                    switch (localName) {
                        case "catalogpage":
                            ctx.profile = atts.getValue("profile");
                            ctx.catalog = atts.getValue("catalog");
                            ctx.version = Long.parseLong(atts.getValue("version"));
                            ctx.full = Boolean.parseBoolean(atts.getValue("full"));
                            ctx.total = Long.parseLong(atts.getValue("total"));
                            ctx.offset = Long.parseLong(atts.getValue("offset"));
                            ctx.count = Long.parseLong(atts.getValue("count"));
                            ctx.lastRecordId = Long.parseLong(atts.getValue("lastrecordid"));
                            ctx.more = Boolean.parseBoolean(atts.getValue("more"));
                            break;
                        case "object":
                            attributes = new HashMap<>();
                            entries.put(Long.parseLong(atts.getValue("recordid")), attributes);
                            break;
                        case "deleted":
                            entries.put(Long.parseLong(atts.getValue("recordid")), null);
                            break;
                        case "attribute":
                            name = atts.getValue("name");
                            break;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (localName.equals("attribute")) {
                        attributes.put(name, text.toString());
                    }
                }
            });
        } catch (NumberFormatException e) {
            throw new ISContentException("Unreadable catalog page", e);
        }
        return entries;
    }

    /**
     * The work of one page: operations the handler queues, run on the page's transaction after
     * beforePageComplete, in the order they were added.
     */
    public static class CatalogTransaction<T> {

        private final List<Operation<T>> operations = new ArrayList<>();

        public void addOperation(Operation<T> operation) {
            operations.add(operation);
        }

        /**
         * A step of the page's work, given the DAO of the handler's catalog class.
         */
        public interface Operation<T> {
            void execute(Dao<T, Long> dao) throws SQLException;
        }
    }
}
