/*
 * Carries an operation's outcome: a success flag, the HTTP result and any error. All three are set
 * once in the constructor, since no setters exist.
 */
package app.mce;

import app.net.HttpHelper.HttpResult;

public class OperationResult
{
	private boolean			successful;
	private Throwable		error;
	private HttpResult	response;

	public OperationResult(boolean successful, HttpResult response, Throwable error)
	{
		this.successful = successful;
		this.error = error;
		this.response = response;
	}

	public Throwable getError()
	{
		return error;
	}

	public HttpResult getResponse()
	{
		return response;
	}

	public String getResponseMessage()
	{
		// Null when no response was recorded.
		if (response != null)
		{
			return response.getMessage();
		}

		return null;
	}

	public boolean isSuccessful()
	{
		return successful;
	}
}
