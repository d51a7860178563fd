// Stand-in for the DorviTor server's kernel, the host that loads this accessor.
package org.dorvitor.module.standard.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.ISpaceListener;
import org.dorvitor.request.IRequestScopeLevel;

/**
 * One flat space; the kernel is its own kernel context and the top request scope.
 */
public class Kernel implements IRequestScopeLevel
{
	private final List<ISpaceListener> mListeners = new ArrayList<>();

	public Kernel getKernel()
	{
		return this;
	}

	public IRequestScopeLevel getRequestScope()
	{
		return this;
	}

	public IRequestScopeLevel getParent()
	{
		return this;
	}

	public void addSpaceListener(ISpaceListener aListener)
	{
		mListeners.add(aListener);
	}

	public void removeSpaceListener(ISpaceListener aListener)
	{
		mListeners.remove(aListener);
	}
}
