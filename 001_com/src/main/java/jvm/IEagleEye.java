/*
 * Contract for exporting, importing and clearing an RPC context object, reached through
 * EagleEyeHolder.
 */
package jvm;

public interface IEagleEye {

	public Object exportRpcContext();

	public void importRpcContext(Object ctx);

	public void clearRpcContext();

}
