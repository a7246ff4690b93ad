package GardeZa;

/**
 * Callback that processes a single request.
 */
interface Handler
{
        // Handles the given request.
        void handle(RequestContext context);
}
