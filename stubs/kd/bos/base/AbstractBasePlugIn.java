/*
 * Stand-in of the platform's base plug-in of bills and base data.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
