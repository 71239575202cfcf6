/*
 * Replaces or clears the image-library reference of a catalog Item and can undo it. executeLocally
 * finds the Item by recordid and saves its old imglibid. When the old image file exists, it also
 * keeps a Base64 copy in prevImage. It stores any new encoded image under a fresh negative id,
 * points the item at newImgLibId, deletes the old image file and broadcasts an ITEM update.
 * rollback re-saves the old image from prevImage, restores the old id, deletes the new image and
 * broadcasts. It relies on the prev fields that executeLocally filled.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.vallezo.informer.Constants;
import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.util.IOUtils;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

@InformerCommand(name = "IIMFRAMEWORK-SETITEMIMAGE")
public class ChangeImageCommand extends AbstractNotificationCommand {

    @InformerAttribute(name = "itemId")
    public Long itemId;

    @InformerAttribute(name = "newimglibid")
    public Long newImgLibId;

    @InformerAttribute(name = "previmglibid")
    public Long prevImgLibId;

    @InformerAttribute(name = "imagename")
    public String imagename;

    @InformerAttribute(name = "encodedimage")
    public String encodedimage;

    @InformerAttribute(name = "mimetype")
    public String mimeType;

    @InformerAttribute(name = "commanddescription", exclude = true)
    public String commandDescription;

    @InformerAttribute(name = "prevImage")
    public String prevImage;

    public ChangeImageCommand() {
        setProfileName("IIMFRAMEWORK");
    }

    @Override
    public String getDescription() {
        return commandDescription;
    }

    @Override
    public void executeLocally(QueueContext context) throws ISException {
        super.executeLocally(context);

        try {
            Dao<Item, ?> itemDao = context.getInformerClient().getCatalogDao(Item.class);

            Item item = itemDao.queryBuilder().where().eq("recordid", itemId).queryForFirst();

            // A missing item is raised as SQLException so the shared catch turns it into
            // ISPersistenceException.
            if (item == null)
                throw new SQLException("invalid itemId");

            Context androidContext = context.getContext();

            prevImgLibId = item.imglibid;

            if (prevImgLibId != null) {
                File oldImage = ImgMgr.get().getImage(androidContext, prevImgLibId);
                if (oldImage != null) {
                    // Snapshot taken before the old file is deleted further down, so rollback can
                    // recreate the image from prevImage.
                    byte[] oldSnap = IOUtils.fileToBytes(oldImage, 2048);
                    prevImage = Base64.encodeToString(oldSnap, Base64.CRLF);
                }
            }

            if (encodedimage != null) {
                // Negating the clock gives a local id that is always negative, e.g. a reading of
                // 1000 ms yields -1000, so it stays apart from any positive id.
                newImgLibId = -System.currentTimeMillis();
                ImgMgr.get().saveToLocalImgLib(androidContext, newImgLibId, mimeType, encodedimage);
            }
            // When encodedimage is null, newImgLibId keeps whatever value the command carried,
            // possibly null, and a null clears the item's image.
            item.imglibid = newImgLibId;

            itemDao.update(item);

            // The old file is removed only after the item update has succeeded, so an update
            // failure leaves the old file in place.
            if (prevImgLibId != null)
                ImgMgr.get().deleteImage(androidContext, prevImgLibId);

            Intent intent = new Intent("vnd.com.vallezo.informer.UPDATED");
            intent.setType(MimeTypes.forCatalogDir("IIMFRAMEWORK", "ITEM"));
            LocalBroadcastManager.getInstance(androidContext).sendBroadcast(intent);

        } catch (SQLException | IOException e) {
            throw new ISPersistenceException("Could not update image", e);
        }

    }

    @Override
    public void rollback(QueueContext context) throws ISException {
        try {
            Dao<Item, ?> itemDao = context.getInformerClient().getCatalogDao(Item.class);

            Item item = itemDao.queryBuilder().where().eq("recordid", itemId).queryForFirst();

            if (item == null)
                throw new SQLException("invalid itemId");

            Context androidContext = context.getContext();

            // The image is rebuilt from the Base64 snapshot taken in executeLocally; the mime type
            // is passed as null.
            if (prevImgLibId != null)
                ImgMgr.get().saveToLocalImgLib(androidContext, prevImgLibId, null, prevImage);

            item.imglibid = prevImgLibId;
            itemDao.update(item);

            if (newImgLibId != null)
                ImgMgr.get().deleteImage(androidContext,newImgLibId);

            Intent intent = new Intent("vnd.com.vallezo.informer.UPDATED");
            intent.setType(MimeTypes.forCatalogDir("IIMFRAMEWORK", "ITEM"));
            LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);

        } catch (SQLException | IOException e) {
            // Failures are logged rather than thrown, so super.rollback below still runs.
            Constants.INFORMER_APP_LOGGER.error("Could not update image (rollback)", e);
        }

        // The parent rollback runs after the local undo, the reverse of executeLocally, where the
        // parent runs first.
        super.rollback(context);
    }

    @Override
    public String getName() {
        return "IIMFRAMEWORK-SETITEMIMAGE";
    }
}
