/*
 * Ok flag and message with the resulting CWBCBlock, which is null unless set.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class SubmitBlockResponse {
    public boolean ok;
    public String message;
    public CWBCBlock block;
}
