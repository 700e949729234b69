package app.mce;

/**
 * Both callbacks receive the raw response together with an OperationResult describing it.
 */
public interface ResultListener
{
	public void onFailure(Object response, OperationResult operationResult);

	public void onSuccess(Object response, OperationResult operationResult);
}
