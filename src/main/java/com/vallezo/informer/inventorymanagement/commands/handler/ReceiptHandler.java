/*
 * Parses a receipt command response into clientid/recordid pairs and writes each returned record
 * id onto the matching local row. endElement builds a list of Response objects in document order.
 * processResponse then walks that list, picking a DAO from the catalog name carried in each client
 * id and updating the row only when its record id differs. DAOs are cached per catalog name for
 * the handler's lifetime.
 */
package com.vallezo.informer.inventorymanagement.commands.handler;

import com.google.common.collect.ImmutableMap;
import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.POTrans;
import com.vallezo.informer.inventorymanagement.model.ShipTrans;
import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.xml.NotificationCommandResponseHandler;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * <dl>
 * <dt>Purpose:</dt>
 * Reads the XML returned from a "receipt" command.
 * Parses the list of clientid / recordid pairs and updates the record ids of the matching local rows.
 *
 * <dt>Description:</dt>
 * Each <tt>clientid</tt> element starts a new entry; the following <tt>recordid</tt> element belongs to it.
 * </dl>
 */
public class ReceiptHandler extends NotificationCommandResponseHandler {

    /**
     * Maps the catalog name carried in a client id to its entity class; a name not listed here
     * gives a null class.
     */
    private static final Map<String, Class<? extends CatalogEntry>> catalogEntryMap =
            ImmutableMap.<String, Class<? extends CatalogEntry>> builder()
                    .put("ACTUALMATERIAL", ActualMaterial.class)
                    .put("BALANCE", Balance.class)
                    .put("INVENTORY", Inventory.class)
                    .put("SHIPTRANS", ShipTrans.class)
                    .put("POTRANS", POTrans.class)
                    .build();

    // Fields
    private LinkedList<Response> responseEntryList;
    /**
     * Filled lazily by getDao, so each catalog's DAO is requested from the client once per
     * handler.
     */
    private HashMap<String, Dao<? extends CatalogEntry, Long> > daoHashMap;

    public ReceiptHandler() {
        super();
        responseEntryList = new LinkedList<>();
        daoHashMap = new HashMap<>();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
            switch (localName) {

                // Each clientid opens a new entry, and the text is parsed into a CommandClientId
                // that later supplies the catalog name and local database id.
                case("clientid"):

                    // create a new entry element
                    Response entry = new Response();
                    entry.setClientId(getCurrentText());
                    responseEntryList.add(entry);
                    break;

                case("recordid"):
                    // add the data to the current entry element
                    if(responseEntryList.isEmpty())
                        throw new SAXException("Unexpected SOAP format.  Missing entry node. (Uri = " + namespaceURI + ")");

                    // A recordid attaches to the most recent clientid, so the XML must give
                    // clientid before its recordid; a second recordid overwrites the first.
                    Response currentEntry = responseEntryList.getLast();
                    currentEntry.setRecordid(getCurrentLong());

                    break;
                default:
                    super.endElement(namespaceURI, localName, qName);
            }
        } catch (Exception e) {
            // Any failure, including the SAXException above for a recordid with no prior clientid,
            // is only logged, so parsing continues and that value is lost.
            Constants.INFORMER_APP_LOGGER.error("Failed to read the receipt response.", e);
        }
    }

    @Override
    public void processResponse() {
        try {
            for (Response model : responseEntryList) {
                    MapToDB(getDao(model.getClientid().getCatalogName()), model);
            }
        } catch (SQLException e) {
            // One SQLException ends the loop, so entries after the failing one are not updated.
            Constants.INFORMER_APP_LOGGER.error("Failed to process receipt response for receiving.", e);
        }
    }

    /**
     * Skips when the local row is gone or no recordid was parsed, and writes only on change: a row
     * holding record id 0 with response 4500 is updated to 4500, while a row already at 4500 is
     * left untouched.
     */
    protected <T extends CatalogEntry> void MapToDB( Dao<T, Long > dao, Response response) throws SQLException {

        T record = dao.queryForId(response.getClientid().getDbClientId());
        if (record == null || response.getRecordid() == null) {
            return;
        }

        if (record.getRecordId() != response.getRecordid().longValue()) {
            record.setRecordId(response.getRecordid());
            dao.update(record);
        }
    }

    public Dao<? extends CatalogEntry, Long> getDao(String catalogName) throws SQLException {
        Dao<? extends CatalogEntry, Long> dao = daoHashMap.get(catalogName);
        if (null == dao) {
            dao = getClient().getCatalogDao(catalogEntryMap.get(catalogName));
            daoHashMap.put(catalogName, dao);
        }
        return dao;
    }

}
