package kd.tmc.fbp.common.property;

import java.util.Arrays;
import java.util.List;

/**
 * Fee detail entry settings: the bill forms whose fee rows link fee bills by number and carry an
 * exchange rate, and the forms whose fee bills are bdim_feebill.
 */
public class FeeDetailEntryProp {

    public static final List<String> FEENUMER_LIST = Arrays.asList("cfm_loanbill", "cfm_loanbill_b_l", "cfm_loanbill_e_l",
            "cfm_loanbill_bond", "cfm_creditlimit", "cim_invest_loanbill");

    public static final List<String> BDIM_FEE_FORMID = Arrays.asList("bdim_loanbill");
}
