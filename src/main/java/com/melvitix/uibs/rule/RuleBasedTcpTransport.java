/*
 * Sends a message over TCP to a host chosen per bank from rule settings. submit finds the bank
 * from the current context's user, or from its BankId when no user is present. It starts from the
 * injected host, port and timeout and overrides each with the bank's CSXml rules where present. A
 * new transport is built for every call through createTransport, which a subclass overrides to
 * build a different transport type.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.CoreControllerImpl;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.tcp.SimpleTcpTransport;
import com.melvitix.pe.service.comm.transport.TransformTransport;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据规则表来组装具体的TCP连接<br>
 */
public class RuleBasedTcpTransport implements Transport {

    /**
     * Default host, used when the bank has no CSXml Host rule.
     */
    private String host;

    private int port;

    /**
     * Default timeout, 0 unless setTimeout is called; it applies only when neither a transaction
     * timeout rule nor a bank timeout rule exists.
     */
    private int timeout = 0;

    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private ICachedBankPool cachedBankPool;

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Builds a new SimpleTcpTransport with the resolved settings and the uibs flag set.
     */
    protected Transport createTransport(String ip, int port, int timeout) {
        SimpleTcpTransport transport = new SimpleTcpTransport();
        transport.setHost(ip);
        transport.setPort(port);
        transport.setTimeout(timeout);
        transport.setUibs(true);
        return transport;
    }

    @SuppressWarnings("unchecked")
    public Object submit(Object data) throws CommunicationException {
        Map inputData = TransformTransport.getInputData();
        // The host transaction code is used only to build the transaction timeout rule id.
        String hostTrsCode = (String) inputData.get("_HostTransactionCode");
        Context context = CoreControllerImpl.getContext();
        IbsUser user = (IbsUser) context.getUser();
        String bankSeq;
        if (user != null) {
            bankSeq = user.getCif().getBankSeq().toString();
        } else {
            String bankId = context.getString("BankId");
            // Only a null BankId is rejected here; an unknown one fails at the bank lookup below.
            if (bankId == null)
                throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context.getTransactionId() });
            Bank bank = cachedBankPool.getResource(bankId);
            if (bank == null)
                throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
            bankSeq = bank.getBankSeq().toString();
        }
        // Settings are copied into locals, so one bank's overrides never change the defaults used
        // by later calls.
        String host = this.host;
        int port = this.port;
        int timeout = this.timeout;
        BankSysRule ipRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq,
                "CSXml",
                "Host");
        if (ipRule != null) {
            host = ipRule.getRuleDef();
        }
        BankSysRule portRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq,
                "CSXml",
                "Port");
        if (portRule != null) {
            // Port and timeout rule definitions must be decimal integers; otherwise
            // Integer.parseInt throws NumberFormatException out of submit.
            port = Integer.parseInt(portRule.getRuleDef());
        }
        // 交易级超时优先于银行级超时
        String trsTimeoutRuleId = new StringBuffer(
                "Timeout").append('.').append(hostTrsCode)
                .toString();
        // Example: host transaction code 1001 gives rule id "Timeout.1001". If that rule exists,
        // its value is used and the bank-wide Timeout rule is not read.
        BankSysRule trsTimeoutRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq,
                "CSXml", trsTimeoutRuleId);
        if (trsTimeoutRule != null) {
            timeout = Integer.parseInt(trsTimeoutRule.getRuleDef());
        } else {
            BankSysRule timeoutRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq,
                    "CSXml",
                    "Timeout");
            if (timeoutRule != null) {
                timeout = Integer.parseInt(timeoutRule.getRuleDef());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("bankSeq:" + bankSeq + " HostTrsCode:" + hostTrsCode + " host:" + host
                    + " port:" + port + " timeout:" + timeout);
        }
        // The data is handed to the new transport as is, and its reply is returned.
        Transport transport = createTransport(host, port, timeout);
        return transport.submit(data);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }

    public void setCachedBankPool(ICachedBankPool cachedBankPool) {
        this.cachedBankPool = cachedBankPool;
    }
}
