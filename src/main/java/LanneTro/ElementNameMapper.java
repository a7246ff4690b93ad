/*
 * Builds the column list a holder exposes from its source columns. Labels are renamed when depth
 * or indexing is set, and their characters are filtered when an encoding key is set. With neither
 * option, the holder's two arrays become the same array; otherwise each column is rebuilt with its
 * new label and a link to the original. readFrom does nothing.
 */
package LanneTro;

import java.util.Hashtable;

class ElementNameMapper implements DataCodec {
   private int depth;
   private boolean indexed;
   private String encodingKey;

   public ElementNameMapper() {
      this.depth = 0;
      this.indexed = false;
      this.encodingKey = null;
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public void setIndexed(boolean indexed) {
      this.indexed = indexed;
   }

   public void setEncodingKey(String encodingKey) {
      this.encodingKey = encodingKey;
   }

   @Override
   public void writeTo(ChainHolder holder) throws Exception {
      boolean renameColumns = this.depth > 0 || this.indexed;
      boolean filterNames = !FunctionUtil.isEmpty(this.encodingKey);
      // With no option set, extraCertificates shares the source array, so a change to an element
      // through one is seen through the other.
      if (!renameColumns && !filterNames) {
         holder.extraCertificates = holder.certificates;
      } else {
         int count = holder.certificates.length;
         holder.extraCertificates = new ColumnInfo2[count];
         CharClassPattern pattern = null;
         Hashtable usedNames = null;
         SqlIdentifier identifier = null;

         // The used-name table, identifier and pattern are each created at most once per call and
         // reused across columns, so names are made unique within a single call only.
         for(int i = 0; i < count; ++i) {
            ColumnInfo2 column = holder.certificates[i];
            // A null column label falls back to the column name.
            String label = column.getColumnLabel() == null ? column.getColumnName() : column.getColumnLabel();
            if (renameColumns) {
               if (usedNames == null) {
                  usedNames = new Hashtable();
               }

               if (identifier == null) {
                  identifier = new SqlIdentifier("");
               }

               label = ColumnNameUniquifier.uniquify(usedNames, identifier, label, this.depth, this.indexed);
               // Each chosen label is recorded under the identifier's name plus the normalized
               // label in brackets, so uniquify sees it when handling later columns.
               usedNames.put(identifier.getName() + "[" + FunctionUtil.normalize(label) + "]", label);
            }

            if (filterNames) {
               if (pattern == null) {
                  pattern = new CharClassPattern(this.encodingKey);
               }

               label = pattern.filter(label);
            }

            ColumnInfo2 mapped = new ColumnInfo2(column.getOrdinal(), column.getDataType(), column.getTypeName(), column.getColumnName(), label, column);
            holder.extraCertificates[i] = mapped;
         }
      }

   }

   @Override
   public void readFrom(ChainHolder holder) throws Exception {
   }
}
