/*
 * Adds no members and takes all its behavior from AuthRequest.
 */
package LanneTro;

class BaseConfig extends AuthRequest {
}
