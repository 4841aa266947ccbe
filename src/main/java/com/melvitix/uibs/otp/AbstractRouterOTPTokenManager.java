/*
 * Base for OTP token managers that talk to an OTP server through a Transport. Each request copies
 * customer and device fields from the Context into a map, adds the subclass's OTP type and a
 * configured transaction code, and submits it; the reply's _RejCode must be "000000" for success.
 * apply requests a password and returns the server reply, from which subclasses read OTPIndex, and
 * verifyToken checks the entered password. The transport and both transaction codes must be set
 * before either call.
 */
package com.melvitix.uibs.otp;

import com.melvitix.pe.accesscontrol.token.Token;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * OTP的客户端令牌管理器
 */
public abstract class AbstractRouterOTPTokenManager implements OTPTokenManager {

  /**
   * OTP服务器传输接口
   */
  private Transport transport;
  /**
   * 申请令牌交易码
   */
  private String applyTrsCode;
  /**
   * 校验令牌交易码
   */
  private String verifyTrsCode;

  /**
   * 处理额外信息
   * <p>
   * 比如在SMSOTP用户申请动态密码时,可能要在短信中添加其他信息.
   * </p>
   * 
   * @param context
   */
  protected String resolveExtraMessage(Context context) {
    // The default adds nothing; a subclass returns the text to send as OTPMessage, and null leaves
    // that key out.
    return null;
  }

  /**
   * 申请OTP令牌并返回申请结果
   * 
   * @param context
   */
  protected Map apply(Context context) {
    Map toMap = new HashMap();
    toMap.put("_CifNo", context.getData("CifNo"));
    toMap.put("_UserId", context.getData("UserId"));
    toMap.put("_CifSeq", context.getData("CifSeq"));
    toMap.put("OTPVendorId", context.getData("OTPVendorId"));
    toMap.put("OTPType", this.getOTPType());
    toMap.put("OTPNo", context.getData("OTPNo"));
    String extraMessage = this.resolveExtraMessage(context);
    if (extraMessage != null)
      toMap.put("OTPMessage", extraMessage);
    toMap.put("_HostTransactionCode", this.applyTrsCode);
    try {
      Map result = (Map) this.transport.submit(toMap);
      String returnCode = (String) result.get("_RejCode");
      if (!returnCode.equals("000000"))
        throw new ValidationRuntimeException("fail_to_get_otp_index", new Object[] { returnCode });
      return result;
    } catch (CommunicationException e) {
      throw new ValidationRuntimeException("fail_to_connect_otp_server", e);
    }
  }

  public Token createToken(Context context) {
    // The default token is built locally, with no server call and no index; subclasses that need
    // an index override this to call apply.
    return new OTPTokenImpl(this.getOTPType(), null, System.currentTimeMillis());
  }

  public int verifyToken(Context context) {
    Map toMap = new HashMap();
    toMap.put("_CifNo", context.getData("CifNo"));
    toMap.put("_UserId", context.getData("UserId"));
    toMap.put("_CifSeq", context.getData("CifSeq"));
    toMap.put("OTPVendorId", context.getData("OTPVendorId"));
    toMap.put("OTPType", this.getOTPType());
    toMap.put("OTPNo", context.getData("OTPNo"));
    // Unlike apply, this request carries the password the user entered.
    toMap.put("OTPPassword", context.getData("OTPPassword"));
    toMap.put("_HostTransactionCode", this.verifyTrsCode);
    Map result;
    try {
      result = (Map) this.transport.submit(toMap);
    } catch (CommunicationException e) {
      throw new ValidationRuntimeException("fail_to_connect_otp_server", e);
    }
    String returnCode = (String) result.get("_RejCode");
    // Success always yields 1; every failure throws instead of returning a value.
    if (returnCode.equals("000000"))
      return 1;
    else {
      String returnMsg = (String) result.get("_RejMsg");
      if (returnMsg != null)
        throw new ValidationRuntimeException(returnCode, new Object[] { returnMsg });
      else
        throw new ValidationRuntimeException(returnCode);
    }
  }

  public void setTransport(Transport transport) {
    this.transport = transport;
  }

  public void setApplyTrsCode(String applyTrsCode) {
    this.applyTrsCode = applyTrsCode;
  }

  public void setVerifyTrsCode(String verifyTrsCode) {
    this.verifyTrsCode = verifyTrsCode;
  }
}
