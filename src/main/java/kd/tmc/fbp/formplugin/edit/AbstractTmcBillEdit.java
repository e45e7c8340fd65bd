package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the treasury bill edit plug-ins.
 */
public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
