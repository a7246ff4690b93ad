package GardeZa;

/**
 * This interface provides methods to handle sessions.
 *
 */
interface SessionHandler {

    /**
    * Resets the session.
    *
    * @param id The ID of the session.
    */
   void reset(String id);

   /**
    * Processes a request.
    *
    * @param request The request to process.
    * @param Seat a flag for the processing.
    * @throws ApiException2
    */
   void process(RequestContext request, boolean Seat) throws ApiException2;

   default void execute(RequestContext request, boolean Seat) throws ApiException2 { process(request, Seat); }
   
   /**
    * Loads an operation info object for the specified request. 
    *
    * @return An info object for this request.
    */
   
   OperationInfo load(RequestContext request) throws ApiException2;

}
