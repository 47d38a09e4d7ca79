/*
 * Holds a shared SQL from-and-where fragment for shipment listings.
 */
package com.talnoro.base;

public class ShipmentQueries {

	
	/**
	 * Links each shipping record to its reason, its user, and an optional second user joined
	 * through action_off_id, and to shipped items through type 21, 22, 31 and 4 logs, keeping
	 * column style 16 values and vial positions; it ends in a space so callers can append further
	 * "and" conditions.
	 */
	public static final String from="from USE_ActionLog al21,USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp, "+
							"USE_ActionLog al4,USE_ColumnValue cv1, FWA_Shipping sh left join USE_Action oan on sh.action_off_id=oan.action_id "+
							"left join USE_User ous on oan.user_id=ous.user_id,FWA_Reason re,"+
							"USE_Action an,USE_User us "+
							"where al21.actiontype_id=21 and al21.active=true and al4.parent_id=al21.structure_id and al4.actiontype_id=4 and al4.active=true " +
							"and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and al22.structure_id=al21.structure_id and " +
							"al22.actiontype_id=22 and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id " +
							"and al31.actiontype_id=31 and al31.active=true and al31.parent_id=vp.vial_id "+
							"and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id ";
			
}
