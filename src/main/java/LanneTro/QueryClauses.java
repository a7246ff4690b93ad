package LanneTro;

/**
 * A sequence (tag 0x30) of four encoded parts.
 */
class QueryClauses extends Asn1Object
{
   AttributeBase selectPart = new AttributeBase();
   HeaderBodyCodec3 fromPart = new HeaderBodyCodec3();
   WherePartCodec wherePart = new WherePartCodec();
   OrderPartCodec orderPart = new OrderPartCodec();

   public QueryClauses()
   {
      this.tag = 0x30;
   }

   @Override
   public void writeTo(FieldWriter output) throws ServiceException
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
      int position = selectPart.read(request, offset);
      if (!selectPart.valid)
         return position;

      position = fromPart.read(request, position);
      if (!fromPart.valid)
         return position;

      position = wherePart.read(request, position);
      if (!wherePart.valid)
         return position;

      position = orderPart.read(request, position);
      if (!orderPart.valid)
         return position;

      // Any content after the four parts is left to readRemaining.
      return readRemaining(request, position);
   }
}
