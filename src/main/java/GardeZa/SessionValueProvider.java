/*
 * Exposes the current request's objects as a ValueTriple: the underlying request, the underlying
 * response and the state's context. Each getter looks up the state through
 * RequestContext2.current(). It returns null when there is no state, adapter or wrapper.
 */
package GardeZa;

public class SessionValueProvider implements ValueTriple {

	@Override
	public  Object getFirst() {
		RequestState3 state = currentSession();
		if (state==null)
			return null;
		// The casts require the state to hold these concrete adapter and wrapper types; any other
		// type throws ClassCastException.
		ServletRequestAdapter adapter = (ServletRequestAdapter)state.getRequestAdapter();
		if (adapter==null)
			return null;
		else
			return adapter.getRequest();
	}
	
	@Override
	public  Object getSecond() {
		RequestState3 state = currentSession();
		if (state==null)
			return null;
		
		HttpResponseWrapper wrapper = (HttpResponseWrapper)state.getResponseWrapper();
		if (wrapper==null)
			return null;
		else
			return wrapper.getResponse();
	}
	
	@Override
	public  Object getThird() {
		RequestState3 state = currentSession();
		if (state==null)
			return null;
		return state.getContext();
	}
	
	private RequestState3 currentSession() {
		if (RequestContext2.current()==null)
			return null;
		return (RequestState3)RequestContext2.current();
	}
}
