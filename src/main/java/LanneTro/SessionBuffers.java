/*
 * Groups four separate DataBuffer instances, created for each SessionBuffers object and exposed as
 * public fields.
 */
package LanneTro;

class SessionBuffers {
    public DataBuffer readBuffer = new DataBuffer();
    public DataBuffer writeBuffer = new DataBuffer();
    public DataBuffer scratchBuffer = new DataBuffer();
    public DataBuffer spareBuffer = new DataBuffer();
}
