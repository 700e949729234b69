/*
 * Two callbacks, failure and success, each given a typed response and its OperationResult.
 */
package app.mce;

public interface ResultListener<T>
{
	public void onFailure(T response, OperationResult operationResult);

	public void onSuccess(T response, OperationResult operationResult);
}
