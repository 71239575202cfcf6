package com.vallezo.informer.stubserver;

import static com.vallezo.informer.stubserver.InformerStubServer.clientFault;
import static com.vallezo.informer.stubserver.InformerStubServer.esc;
import static com.vallezo.informer.stubserver.InformerStubServer.fault;
import static com.vallezo.informer.stubserver.InformerStubServer.text;

import com.vallezo.informer.stubserver.InformerStubServer.Row;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Part of the stand-in for the Informer server (see {@link InformerStubServer}): applies the app's
 * IIMFRAMEWORK-* commands to the server's data, every line or none, and answers with the command
 * response document, including the clientid/recordid receipt pairs the app maps back.
 */
final class StubCommands {
    private final InformerStubServer s;
    /** Responses of commands that carried a guid, so a replayed command is not applied twice. */
    private final Map<String, String> done = new HashMap<>();
    private StringBuilder receipts;

    StubCommands(InformerStubServer s) {
        this.s = s;
    }

    String execute(String name, String xml) {
        Element c;
        try {
            c = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e) {
            throw clientFault("INVALID_REQUEST", "Malformed command XML: " + e.getMessage());
        }
        if (!c.getTagName().equals(name)) {
            throw clientFault("INVALID_REQUEST", "Command " + name + " does not match its XML root " + c.getTagName());
        }
        String guid = c.getAttribute("guid");
        if (done.containsKey(guid)) {
            return done.get(guid);
        }
        if (name.equals("IIMFRAMEWORK-IMGLIBFETCH")) {
            return imageFetch(name, c);
        }
        Object[] snapshot = s.snapshot();
        receipts = new StringBuilder();
        try {
            switch (name) {
                case "IIMFRAMEWORK-ISSUE": issue(c); break;
                case "IIMFRAMEWORK-RETURN": giveBack(c); break;
                case "IIMFRAMEWORK-TRANSFER": transfer(c); break;
                case "IIMFRAMEWORK-RECEIVE": receive(c); break;
                case "IIMFRAMEWORK-SHIPMENTRECEIVE": shipmentReceive(c); break;
                case "IIMFRAMEWORK-SHIP": ship(c); break;
                case "IIMFRAMEWORK-CYCLECOUNT": count(c); break;
                case "IIMFRAMEWORK-MASSRECONCILE": reconcile(c); break;
                case "IIMFRAMEWORK-SETITEMIMAGE": setImage(c); break;
                case "ATTACHDOCUMENT":
                    if (!s.files.containsKey(Long.valueOf(need(c, "documentid")))) {
                        throw fault("FILE_NOT_FOUND", "The file Id ... was not found");
                    }
                    break;
                default: throw clientFault("UNKNOWN_COMMAND", "Unknown command " + name);
            }
        }
        catch (RuntimeException e) {
            s.restore(snapshot);
            throw e;
        }
        String response = "<commandresponse command=\"" + esc(name) + "\" status=\"OK\">" + receipts + "</commandresponse>";
        if (!guid.isEmpty()) {
            done.put(guid, response);
        }
        return response;
    }

    // ---- commands (PROTOCOL 2.5.3) ----

    private void issue(Element c) {
        String site = t(c, "siteid"), store = t(c, "storeroom"), wonum = t(c, "wonum");
        Row wo = s.first("WORKORDER", "SITEID", site, "WONUM", wonum);
        if (wo == null) {
            throw fault("NOT_FOUND", "Work order " + wonum + " was not found at site " + site);
        }
        for (Element l : lines(c, "lines", "line")) {
            String itemnum = t(l, "itemnum"), asset = t(l, "rotatingassetnum");
            double q = qty(l);
            boolean rot = rotating(itemnum);
            Row bal = needBalance(site, store, itemnum, t(l, "binnum"), t(l, "lotnum"), t(l, "fromconditioncode"));
            addBalance(bal, -q);
            Long res = lng(t(l, "invreserveid"));
            if (res == null || res == -1) {
                available(bal, rot ? -1 : -q);
            }
            else {
                Row pm = s.row("INVRESERVE", res);
                if (pm == null) {
                    throw fault("NOT_FOUND", "Reservation " + res + " was not found");
                }
                String type = String.valueOf(str(pm, "RESTYPE")).toUpperCase();
                double reserved = d(pm, "RESERVEDQTY");
                if (type.equals("SOFT") || type.equals("APSOFT") || type.equals("BACKORDER")) {
                    available(bal, rot ? -1 : -q);
                }
                if ((type.equals("HARD") || type.equals("APHARD")) && q > reserved) {
                    available(bal, rot ? -1 : reserved - q);
                }
                s.set(pm, "RESERVEDQTY", reserved - q);
            }
            if (asset != null) {
                moveAsset(str(bal, "SITEID"), asset, itemnum, str(wo, "LOCATION"), null);
            }
            Row item = item(itemnum);
            Row am = s.insert("ACTUALMATERIAL", "WONUM", wonum, "WORKORDER.WORKORDERID", wo.id, "ITEMNUM", itemnum,
                    "ITEM.ITEMID", item == null ? null : item.id, "INVENTORY.INVENTORYID", bal.a.get("INVENTORY.INVENTORYID"),
                    "DESCRIPTION", item == null ? null : item.a.get("DESCRIPTION"), "POSITIVEQUANTITY", q,
                    "QTYRETURNED", 0.0, "ISSUETYPE", "ISSUE", "BINNUM", bal.a.get("BINNUM"), "LOTNUM", bal.a.get("LOTNUM"),
                    "CONDITIONCODE", bal.a.get("CONDITIONCODE"), "SITEID", site, "LOCATION", wo.a.get("LOCATION"),
                    "ROTASSETNUM", asset);
            pair(t(l, "clientid"), am.id);
        }
    }

    private void giveBack(Element c) {
        String site = t(c, "siteid"), store = t(c, "storeroom");
        for (Element l : lines(c, "lines", "line")) {
            String itemnum = t(l, "itemnum"), asset = t(l, "rotatingassetnum");
            double q = qty(l);
            Row bal = needBalance(site, store, itemnum, t(l, "binnum"), t(l, "lotnum"), t(l, "fromconditioncode"));
            addBalance(bal, q);
            available(bal, q);
            Row am = s.row("ACTUALMATERIAL", lng(t(l, "matusetransid")));
            if (am == null) {
                throw fault("NOT_FOUND", "Issued material " + t(l, "matusetransid") + " was not found");
            }
            s.set(am, "QTYRETURNED", d(am, "QTYRETURNED") + q);
            if (asset != null) {
                moveAsset(str(bal, "SITEID"), asset, itemnum, store, str(bal, "BINNUM"));
            }
        }
    }

    private void transfer(Element c) {
        String site = t(c, "fromsiteid"), store = t(c, "fromstoreroom");
        for (Element l : lines(c, "lines", "line")) {
            String itemnum = t(l, "itemnum"), asset = t(l, "rotatingassetnum"), lot = t(l, "lotnum"), cond = t(l, "fromconditioncode");
            double units = asset != null ? 1 : qty(l), avbl = rotating(itemnum) ? 1 : qty(l);
            Row from = needBalance(site, store, itemnum, t(l, "frombinnum"), lot, cond);
            addBalance(from, -units);
            available(from, -avbl);
            Row to = toBalance(t(l, "tositeid"), t(l, "tostoreroom"), itemnum, t(l, "tobinnum"), lot, cond);
            addBalance(to, units);
            available(to, avbl);
            if (asset != null) {
                moveAsset(site, asset, itemnum, t(l, "tostoreroom"), t(l, "tobinnum"));
            }
            pair(t(l, "clientid"), to.id);
        }
    }

    private void receive(Element c) {
        String site = t(c, "siteid"), ponum = t(c, "ponum");
        for (Element l : lines(c, "lines", "line")) {
            Row pl = s.first("POLINE", "SITEID", site, "PONUM", ponum, "POLINENUM", t(l, "linenum"));
            if (pl == null) {
                throw fault("NOT_FOUND", "PO line " + ponum + "/" + t(l, "linenum") + " was not found at site " + site);
            }
            double q = qty(l);
            if (t(l, "itemnum") != null) {
                String itemnum = str(pl, "ITEMNUM");
                boolean issue = b(pl, "ISSUE"), inspect = b(pl, "INSPECTIONREQUIRED");
                if (inspect || (!issue && rotating(itemnum))) {
                    Row pt = s.insert("POTRANS", "PONUM", ponum, "POLINENUM", pl.a.get("POLINENUM"), "POSITEID",
                            pl.a.get("SITEID"), "RECEIPTQUANTITY", q, "STATUS", inspect ? "WINSP" : "WASSET");
                    pair(t(l, "matrectransclientid"), pt.id);
                    continue;
                }
                if (!issue) {
                    if (str(pl, "STORELOC") == null) {
                        throw fault("COMMAND_FAILED", "PO line " + ponum + "/" + t(l, "linenum") + " has no storeroom to receive into");
                    }
                    double units = q * (pl.a.containsKey("CONVERSION") ? d(pl, "CONVERSION") : 1);
                    Row bal = toBalance(str(pl, "TOSITEID"), str(pl, "STORELOC"), itemnum, t(l, "tobinnum"),
                            t(l, "tolotnum"), str(pl, "CONDITIONCODE"));
                    addBalance(bal, units);
                    available(bal, units);
                    pair(t(l, "clientid"), bal.id);
                }
            }
            s.set(pl, "RECEIVEDQTY", d(pl, "RECEIVEDQTY") + q);
        }
    }

    private void shipmentReceive(Element c) {
        String site = t(c, "siteid"), num = t(c, "shipmentnum");
        for (Element l : lines(c, "lines", "line")) {
            Row sl = s.first("SHIPMENTLINE", "SITEID", site, "SHIPMENTNUM", num, "SHIPMENTLINENUM", t(l, "linenum"));
            if (sl == null) {
                throw fault("NOT_FOUND", "Shipment line " + num + "/" + t(l, "linenum") + " was not found at site " + site);
            }
            if (str(sl, "TOSTORELOC") == null) {
                throw fault("COMMAND_FAILED", "Shipment line " + num + "/" + t(l, "linenum") + " has no storeroom to receive into");
            }
            String itemnum = str(sl, "ITEMNUM");
            String cond = t(l, "fromconditioncode") != null ? t(l, "fromconditioncode") : str(sl, "INVUSELINE.TOCONDITIONCODE");
            double q = qty(l);
            Row bal = toBalance(site, str(sl, "TOSTORELOC"), itemnum, t(l, "tobinnum"), t(l, "tolotnum"), cond);
            addBalance(bal, q);
            available(bal, rotating(itemnum) ? 1 : q);
            Row st = s.insert("SHIPTRANS", "SHIPMENTLINE.SHIPMENTLINEID", sl.id, "SHIPMENTLINENUM", sl.a.get("SHIPMENTLINENUM"),
                    "SHIPMENTNUM", num, "SITEID", site, "STATUS", "COMP", "RECEIPTQUANTITY", q);
            pair(t(l, "clientid"), bal.id);
            pair(t(l, "matrectransclientid"), st.id);
        }
    }

    private void ship(Element c) {
        String site = t(c, "fromsiteid"), store = t(c, "fromstoreroom"), toSite = t(c, "tositeid");
        long num = 1000;
        for (Map<String, Object> sh : s.records("SHIPMENT")) {
            String n = text(sh.get("SHIPMENTNUM"));
            num = n != null && n.matches("\\d{1,18}") ? Math.max(num, Long.parseLong(n)) : num;
        }
        String shipmentNum = String.valueOf(num + 1);
        Row from = s.first("STOREROOM", "SITEID", site, "LOCATION", store);
        Row sh = s.insert("SHIPMENT", "SHIPMENTNUM", shipmentNum, "SITEID", toSite, "FROMSITEID", site,
                "ORGID", from == null ? null : from.a.get("ORGID"), "CARRIER", t(c, "carrier"),
                "PACKINGSLIPNUM", t(c, "packingslipnum"), "SHIPDATE", t(c, "transactiondate"),
                "INVUSE.DESCRIPTION", "Shipment from " + site + "/" + store);
        int lineNum = 0;
        for (Element l : lines(c, "lines", "line")) {
            String itemnum = t(l, "itemnum"), asset = t(l, "rotatingassetnum");
            double q = qty(l);
            Row bal = needBalance(site, store, itemnum, t(l, "frombinnum"), t(l, "lotnum"), t(l, "fromconditioncode"));
            addBalance(bal, -q);
            available(bal, rotating(itemnum) ? -1 : -q);
            if (asset != null) {
                moveAsset(site, asset, itemnum, null, null);
            }
            Row item = item(itemnum);
            s.insert("SHIPMENTLINE", "SHIPMENTID", sh.id, "SHIPMENTNUM", shipmentNum, "SHIPMENTLINENUM", String.valueOf(++lineNum),
                    "ITEMNUM", itemnum, "ITEMSETID", item == null ? null : item.a.get("ITEMSETID"),
                    "ITEMDESCRIPTION", item == null ? null : item.a.get("DESCRIPTION"), "SHIPPEDQTY", q, "SITEID", toSite,
                    "FROMSITEID", site, "TOSTORELOC", t(l, "tostoreroom"), "INVUSELINESPLIT.ROTASSETNUM", asset,
                    "INVUSELINE.TOLOT", t(l, "lotnum"), "INVUSELINE.TOCONDITIONCODE", t(l, "fromconditioncode"),
                    "INVUSELINE.INSPECTIONREQUIRED", false);
        }
    }

    private void count(Element c) {
        Row bal = s.row("BALANCE", Long.valueOf(need(c, "invbalancesid")));
        if (bal == null) {
            throw fault("NOT_FOUND", "Balance " + t(c, "invbalancesid") + " was not found");
        }
        double count = Double.parseDouble(need(c, "physcnt"));
        Row prop = s.first("ISPROPERTIES", "PROPNAME", "isbincount.autoreconcile");
        String auto = prop == null ? null : str(prop, "PROPVALUE");
        s.set(bal, "PHYSCNT", count);
        s.set(bal, "PHYSCNTDATE", t(c, "physcntdate"));
        s.set(bal, "RECONCILED", count == d(bal, "CURBAL") && ("1".equals(auto) || "true".equalsIgnoreCase(auto)));
    }

    private void reconcile(Element c) {
        for (Element e : lines(c, "invbalanceids", "invbalanceid")) {
            Row bal = s.row("BALANCE", Long.valueOf(e.getTextContent().trim()));
            if (bal == null) {
                throw fault("NOT_FOUND", "Balance " + e.getTextContent().trim() + " was not found");
            }
            if (str(bal, "PHYSCNT") == null) {
                throw fault("COMMAND_FAILED", "Balance " + bal.id + " has no count to reconcile");
            }
            available(bal, d(bal, "PHYSCNT") - d(bal, "CURBAL"));
            s.set(bal, "CURBAL", d(bal, "PHYSCNT"));
            s.set(bal, "RECONCILED", true);
        }
    }

    private void setImage(Element c) {
        Row item = s.row("ITEM", lng(t(c, "itemId")));
        if (item == null) {
            throw fault("NOT_FOUND", "Item " + t(c, "itemId") + " was not found");
        }
        String image = t(c, "encodedimage");
        Long id = null;
        if (image != null) {
            id = s.images.isEmpty() ? 1 : s.images.lastKey() + 1;
            Map<String, Object> img = new LinkedHashMap<>();
            img.put("imglibid", id);
            img.put("refobject", "ITEM");
            img.put("refobjectid", item.id);
            img.put("mimetype", t(c, "mimetype"));
            img.put("imagename", t(c, "imagename"));
            img.put("blob", image.replaceAll("\\s", ""));
            s.images.put(id, img);
        }
        s.set(item, "IMGLIB.IMGLIBID", id);
    }

    private String imageFetch(String name, Element c) {
        Long id = Long.valueOf(need(c, "imglibid"));
        Map<String, Object> img = s.images.get(id);
        StringBuilder b = new StringBuilder("<commandresponse command=\"" + name + "\" status=\""
                + (img == null ? "NOTFOUND" : "OK") + "\"><imglibid>" + id + "</imglibid>");
        if (img != null) {
            for (String k : new String[] {"refobject", "refobjectid", "mimetype", "blob"}) {
                if (img.get(k) != null) {
                    b.append('<').append(k).append('>').append(esc(text(img.get(k)))).append("</").append(k).append('>');
                }
            }
        }
        return b.append("</commandresponse>").toString();
    }

    // ---- helpers ----

    private void pair(String clientId, long recordId) {
        if (clientId != null) {
            receipts.append("<receipt><clientid>").append(esc(clientId)).append("</clientid><recordid>")
                    .append(recordId).append("</recordid></receipt>");
        }
    }

    private Row balance(String site, String store, String itemnum, String bin, String lot, String cond) {
        return s.first("BALANCE", "SITEID", site, "LOCATION", store, "ITEMNUM", itemnum, "BINNUM", bin, "LOTNUM", lot, "CONDITIONCODE", cond);
    }

    private Row needBalance(String site, String store, String itemnum, String bin, String lot, String cond) {
        Row bal = balance(site, store, itemnum, bin, lot, cond);
        if (bal == null) {
            throw fault("BALANCE_NOT_FOUND", "Balance not found for " + itemnum + " in " + site + "/" + store + " bin " + bin
                    + (lot == null ? "" : " lot " + lot) + (cond == null ? "" : " condition " + cond));
        }
        return bal;
    }

    /** The balance with this key, created at zero when the storeroom has inventory for the item. */
    private Row toBalance(String site, String store, String itemnum, String bin, String lot, String cond) {
        Row bal = balance(site, store, itemnum, bin, lot, cond);
        if (bal != null) {
            return bal;
        }
        Row inv = s.first("INVENTORY", "ITEMNUM", itemnum, "SITEID", site, "LOCATION", store);
        if (inv == null) {
            throw fault("COMMAND_FAILED", "No inventory for " + itemnum + " in " + site + "/" + store);
        }
        return s.insert("BALANCE", "INVENTORY.INVENTORYID", inv.id, "ITEMNUM", itemnum, "ITEMSETID", inv.a.get("ITEMSETID"),
                "LOCATION", store, "SITEID", site, "BINNUM", bin, "LOTNUM", lot, "CONDITIONCODE", cond, "CURBAL", 0.0,
                "PHYSCNT", 0.0, "RECONCILED", false, "STAGINGBIN", false, "INVENTORY.CCF", text(inv.a.get("CCF")),
                "INVENTORY.ABCTYPE", inv.a.get("ABCTYPE"));
    }

    /** Adds to CURBAL; a result below zero faults unless MAXVARS NEGATIVECURBAL is ALLOW for the org. */
    private void addBalance(Row bal, double delta) {
        double now = d(bal, "CURBAL");
        if (delta < 0 && now + delta < 0) {
            Row store = s.first("STOREROOM", "SITEID", str(bal, "SITEID"), "LOCATION", str(bal, "LOCATION"));
            Row var = s.first("MAXVARS", "VARNAME", "NEGATIVECURBAL", "ORGID", store == null ? null : store.a.get("ORGID"));
            if (var == null || !"ALLOW".equals(str(var, "VARVALUE"))) {
                throw fault("INSUFFICIENT_BALANCE", "Not enough balance for " + str(bal, "ITEMNUM") + " in " + str(bal, "SITEID")
                        + "/" + str(bal, "LOCATION") + " bin " + str(bal, "BINNUM") + ": " + now + " on hand, " + -delta + " requested");
            }
        }
        s.set(bal, "CURBAL", now + delta);
    }

    private void available(Row bal, double delta) {
        Row inv = s.row("INVENTORY", lng(str(bal, "INVENTORY.INVENTORYID")));
        if (inv != null) {
            s.set(inv, "AVBLBALANCE", d(inv, "AVBLBALANCE") + delta);
        }
    }

    private void moveAsset(String site, String asset, String itemnum, String location, String bin) {
        Row a = s.first("ASSET", "SITEID", site, "ASSETNUM", asset, "ITEMNUM", itemnum);
        if (a == null) {
            throw fault("NOT_FOUND", "Asset " + asset + " was not found at site " + site);
        }
        s.set(a, "LOCATION", location);
        s.set(a, "BINNUM", bin);
    }

    private Row item(String itemnum) {
        return s.first("ITEM", "ITEMNUM", itemnum);
    }

    private boolean rotating(String itemnum) {
        Row item = item(itemnum);
        return item != null && b(item, "ROTATING");
    }

    /** Text of the first child element with this name; missing or empty is null. */
    private static String t(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                String v = n.getTextContent().trim();
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    private static String need(Element e, String name) {
        String v = t(e, name);
        if (v == null) {
            throw clientFault("INVALID_REQUEST", "Missing element " + name);
        }
        return v;
    }

    /** The elements named {@code name} inside the child {@code wrapper}. */
    private static List<Element> lines(Element e, String wrapper, String name) {
        List<Element> out = new ArrayList<>();
        for (Node w = e.getFirstChild(); w != null; w = w.getNextSibling()) {
            if (w instanceof Element && ((Element) w).getTagName().equals(wrapper)) {
                for (Node n = w.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                        out.add((Element) n);
                    }
                }
            }
        }
        return out;
    }

    /** A line's qty; rotating transfer lines carry none and move one unit. */
    private static double qty(Element line) {
        String q = t(line, "qty");
        return q == null ? 1 : Double.parseDouble(q);
    }

    private static Long lng(String v) {
        return v == null ? null : Long.valueOf(v);
    }

    private static String str(Row r, String key) {
        return text(r.a.get(key));
    }

    private static double d(Row r, String key) {
        String v = str(r, key);
        return v == null ? 0 : Double.parseDouble(v);
    }

    private static boolean b(Row r, String key) {
        String v = str(r, key);
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "Y".equalsIgnoreCase(v);
    }
}
