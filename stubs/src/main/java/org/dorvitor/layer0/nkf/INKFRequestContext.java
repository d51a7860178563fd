// Stand-in for the DorviTor server's API.
package org.dorvitor.layer0.nkf;

import org.dorvitor.module.standard.endpoint.Kernel;

public interface INKFRequestContext
{
	INKFRequestReadOnly getThisRequest();

	Object source(String aIdentifier, Class aClass) throws NKFException;

	INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException;

	Object meta(String aIdentifier) throws NKFException;

	INKFRequest createRequest(String aIdentifier);

	INKFRequest createRequestToEndpoint(String aEndpointId);

	Object issueRequest(INKFRequest aRequest) throws NKFException;

	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;

	INKFResponse createResponseFrom(Object aValue) throws NKFException;

	Object transrept(Object aRepresentation, Class aClass) throws NKFException;

	Kernel getKernelContext();
}
