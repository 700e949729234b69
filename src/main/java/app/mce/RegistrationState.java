/*
 * Four named states in a plain enum with no data or behaviour.
 */
package app.mce;

public enum RegistrationState
{
	STOPPED,

	UNREGISTERED,

	REGISTERED,

	UPDATING
}
