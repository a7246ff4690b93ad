/*
 * Encodes and decodes a tag-0x30 sequence of four parts in a fixed order. encodeTo writes each
 * part into a fresh writer, tags it and appends the result. readContent parses the parts in the
 * same order, stops at the first part that does not read fully, and returns the offset reached.
 */
package LanneTro;

/**
 * A sequence (tag 0x30) of four encoded parts.
 */
class QueryClauses extends Asn1Object
{
   VersionCodec selectPart = new VersionCodec();
   HeaderBodyCodec3 fromPart = new HeaderBodyCodec3();
   AlgorithmParser wherePart = new AlgorithmParser();
   Adler32 orderPart = new Adler32();

   public QueryClauses()
   {
      this.tag = 0x30;
   }

   @Override
   public void encodeTo(FieldWriter output) throws ServiceException
   {
      FieldWriter data = new FieldWriter();

      selectPart.writeTo(data);
      fromPart.writeTo(data);
      wherePart.writeTo(data);
      orderPart.writeTo(data);

      data.setTagByte(tag);
      output.append(data.buildEncoding());
   }

   @Override
   protected int readContent(byte[] request, int offset)
   {
      // Each read starts where the previous part ended, so the parts must stay in the order used
      // by encodeTo.
      int position = selectPart.read(request, offset);
      if (!selectPart.valid)
         return position;

      position = fromPart.readNext(request, position);
      if (!fromPart.complete)
         return position;

      position = wherePart.read(request, position);
      if (!wherePart.valid)
         return position;

      position = orderPart.read(request, position);
      if (!orderPart.valid)
         return position;

      // Any content after the four parts is left to skipEndOfContents.
      return skipEndOfContents(request, position);
   }
}
