/*
 * Fills label templates by replacing $...$ placeholders with values from either a stock balance or
 * a confirmed item. Every public entry point first fills the item number, description and bin
 * through populateLabel. The short overloads then remove the asset and serial placeholders. The
 * asset overloads skip that removal and put the given values in instead.
 */
package com.vallezo.informer.inventorymanagement.print;

import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.ui.ConfirmedItemContainer;

public class BarcodeMapper {

    /**
     * String.replace changes every match, and any null value becomes empty. For example, the
     * template "$item-number$ @ $bin-number$" with item "A1" and a null bin gives "A1 @ ".
     */
    public static String populateLabel(String template, String itemNumber, String description, String binNumber) {
        return template.replace("$item-number$", itemNumber == null ? "" : itemNumber)
                .replace("$item-description$", description == null ? "" : description)
                .replace("$bin-number$", binNumber == null ? "" : binNumber);
    }

    public static String parseBalanceIntoLabel(String labelTamplate, Balance balance) {
        return parseBalanceIntoLabel(labelTamplate, balance, true);
    }

    /**
     * When deleteAssets is false, the asset placeholders are left in place so the five-argument
     * overload can fill them afterwards.
     */
    private static String parseBalanceIntoLabel(String labelTamplate, Balance balance, boolean deleteAssets) {

        String localTamplate = populateLabel(labelTamplate, balance.itemNum, balance.itemDescription, balance.binNum);

        if (deleteAssets) {
            localTamplate = localTamplate.replace("$asset-number$", "")
                    .replace("$asset-description$", "")
                    .replace("$serial-number$", "");
        }

        return localTamplate;
    }

    /**
     * asset and assetDescription go straight into String.replace, which throws
     * NullPointerException on a null replacement. Only serial is turned into an empty string when
     * null.
     */
    public static String parseBalanceIntoLabel(String labelTamplate, Balance balance, String asset, String assetDescription, String serial) {

        String localTamplate = parseBalanceIntoLabel(labelTamplate, balance, false);

        localTamplate = localTamplate.replace("$asset-number$", asset);
        localTamplate = localTamplate.replace("$asset-description$", assetDescription);
        localTamplate = localTamplate.replace("$serial-number$", (serial == null ? "" : serial));

        return localTamplate;
    }

    public static String parseConfirmedItemIntoLabel(String labelTamplate, ConfirmedItemContainer.ConfirmedItem confirmedItem) {
        return parseConfirmedItemIntoLabel(labelTamplate, confirmedItem, true);
    }

    /**
     * This works like the balance version, except that the item's fromBin fills $bin-number$.
     */
    private static String parseConfirmedItemIntoLabel(String labelTamplate, ConfirmedItemContainer.ConfirmedItem confirmedItem, boolean deleteAssets) {

        String localTamplate = populateLabel(labelTamplate, confirmedItem.itemNum, confirmedItem.description, confirmedItem.fromBin);

        if (deleteAssets) {
            localTamplate = localTamplate.replace("$asset-number$", "")
                    .replace("$asset-description$", "")
                    .replace("$serial-number$", "");
        }

        return localTamplate;
    }

    /**
     * The same null rule applies here: asset and assetDescription must be non-null, and a null
     * serial becomes empty.
     */
    public static String parseConfirmedItemIntoLabel(String labelTamplate, ConfirmedItemContainer.ConfirmedItem confirmedItem, String asset, String assetDescription, String serial) {

        String localTamplate = parseConfirmedItemIntoLabel(labelTamplate, confirmedItem, false);

        localTamplate = localTamplate.replace("$asset-number$", asset);
        localTamplate = localTamplate.replace("$asset-description$", assetDescription);
        localTamplate = localTamplate.replace("$serial-number$", (serial == null ? "" : serial));

        return localTamplate;
    }
}
