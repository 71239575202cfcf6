/*
 * Command carrying one image-library id to fetch under profile IIMFRAMEWORK. The COMMAND constant
 * feeds both the annotation and getName, so the two names always match. FetchImageAction builds it
 * through the long constructor.
 */
package com.vallezo.informer.inventorymanagement.commands;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.model.AbstractNotificationCommand;

@InformerCommand(name = ImgLibFetchCommand.COMMAND)
public class ImgLibFetchCommand extends AbstractNotificationCommand {

    public static final String COMMAND = "IIMFRAMEWORK-IMGLIBFETCH";

    @InformerAttribute(name = "imglibid")
    public Long imgLibId;

    @InformerAttribute(name = "commanddescription", exclude = true)
    public String commandDescription;

    public ImgLibFetchCommand() {
        setProfileName("IIMFRAMEWORK");
    }

    public ImgLibFetchCommand(long imgLibId) {
        // Chains to the no-argument constructor so the profile name is set before the id.
        this();
        this.imgLibId = imgLibId;
    }

    @Override
    public String getDescription() {
        return commandDescription;
    }

    @Override
    public String getName() {
        return COMMAND;
    }
}
