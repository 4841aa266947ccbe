/*
 * Writes an access-log record when a user logs out, choosing one of two insert statements by the
 * user's login type, and then optionally sends the same data as a monitor event. writeAccessLog
 * fills one map with transaction, session and user details. Login types in publicLoginTypes add
 * the first account's type and number, and all others add the user sequence.
 */
package com.melvitix.uibs.action;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.action.LogoutAction;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.config.support.ServicesAware;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.support.EventImpl;
import com.melvitix.uibs.IbsAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.orm.ibatis.SqlMapClientOperations;

class IbsLogoutAction extends LogoutAction implements SqlMapAware,ServicesAware {
	private SqlMapClientOperations sqlMap;
	private Map services;
	/**
	 * Login types that use the public log statement; starts as the set built from P,E and is
	 * replaced as a whole by setPublicLoginTypes.
	 */
	private Set publicLoginTypes;

	private String publicAccessLogSQL = "common.insertPublicAccessLog";
	private String accessLogSQL = "common.insertAccessLog";
	private EventDispatcher eventDispatcher;
	
	
	public void setEventDispatcher(EventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
	}

	public void setServices(Map services) {
		this.services = services;
	}

	public IbsLogoutAction(){
		publicLoginTypes=CsiiUtils.string2Set("P,E");
	}

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap=sqlMap;
	}
	
	
	protected void writeAccessLog(Context context) throws PeException {
		// Assumes a logged-in IbsUser; the cast and the calls that follow need a non-null user
		// with a customer record.
		IbsUser ibsUser = (IbsUser)context.getUser();
		Map dataMap= new HashMap();
		dataMap.put("_TransCode",context.getTransactionId());
		dataMap.put("AccessJnlNo",ibsUser.getAccessJnlNo());
		dataMap.put("AccessState", "1");
		dataMap.put("AccessDate", context.getTimestamp());
		dataMap.put("AccessIP",context.getClientInfo().getRemoteAddr());
		dataMap.put("_IbsChannelId",context.getClientInfo().getChannelId());
		dataMap.put("LoginType", ibsUser.getLoginType());
		dataMap.put("_BankSeq", ibsUser.getCif().getBankSeq());
		dataMap.put("_UserId", ibsUser.getUniqueId());
		if(publicLoginTypes.contains(ibsUser.getLoginType())){
			List accounts=ibsUser.getAccounts();
			// Public logins are logged against an account, so an empty or missing account list
			// aborts before any insert.
			if(accounts==null||accounts.size()<1){
				throw new PeRuntimeException("get_aclist_failed");
			}
			IbsAccount ac=(IbsAccount)accounts.get(0);
			dataMap.put("BankAcType", ac.getBankAcType());
			dataMap.put("AcNo", ac.getId());
			sqlMap.insert(publicAccessLogSQL, dataMap);			
		}else{
			dataMap.put("UserSeq", ibsUser.getUserSeq());
			sqlMap.insert(accessLogSQL, dataMap);
		}
		
		// The event carries the same map after the insert; if the insert throws, no event is sent,
		// and without a dispatcher the log is still written.
		if(eventDispatcher!=null){
			Event event = new EventImpl(
					this,
					"monitor",
					3,
					dataMap);
			eventDispatcher.dispatch(event);
		}
	}

	public void setAccessLogSQL(String accessLogSQL) {
		this.accessLogSQL = accessLogSQL;
	}

	public void setPublicAccessLogSQL(String publicAccessLogSQL) {
		this.publicAccessLogSQL = publicAccessLogSQL;
	}

	public void setPublicLoginTypes(String publicLoginTypes) {
		this.publicLoginTypes = CsiiUtils.string2Set(publicLoginTypes);
	}
}
