/*
 * Checked error from opening a PDF that carries a failure type for callers to branch on, and a
 * resource message that getExceptionMsg turns into display text through a Context. Its Throwable
 * message is the resource message's toString.
 */
package tormelor.android.omnipdfengine;

import android.content.Context;

import tormelor.android.omniutilengine.utils.ResourceMessage;

public class PdfException extends Throwable
{
	public enum ExceptionType
	{
		NEED_PASSWARD,
		UNKOWN_ENCRYPTION,
		DMG_OR_INVALID_FORMAT,
		DENIED_OR_INVALID_PATH,
		UNKNOWN_ERROR
	}
	
	private final ResourceMessage resourceMessage;
	private final ExceptionType type;
	
	private static final long serialVersionUID = 4399106553170763860L;
	
	public PdfException(ExceptionType exceptionType, ResourceMessage rm)
	{
		super(rm.toString());
		resourceMessage = rm;
		type = exceptionType;
	}
	
	
	public ExceptionType getExceptionType()
	{
		return type;
	}
	
	public String getExceptionMsg(Context context)
	{
		return resourceMessage.getResourceString(context);
	}
	
}
