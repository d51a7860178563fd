// Stand-in for the DorviTor server's API.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardAccessorImpl
{
	// The stand-in issues one request at a time, so every endpoint is safe.
	protected void declareThreadSafe()
	{
	}

	protected void postCommission(INKFRequestContext aContext) throws Exception
	{
	}

	protected void preDecommission(INKFRequestContext aContext) throws Exception
	{
	}

	public abstract void onSource(INKFRequestContext aContext) throws Exception;
}
