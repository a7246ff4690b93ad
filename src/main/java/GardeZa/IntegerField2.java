/*
 * Decodes a signed integer of at most four content bytes under expected tag 2, and encodes its
 * value with writeTagged.
 */
package GardeZa;

class IntegerField2 extends GeneralNameValue
{
		int value;
		public IntegerField2()
		{
			expectedTag = 2;
		}

		@Override
		public void encodeTo(BerCodec encoder) throws ApiException
		{
			encoder.writeTagged(value, expectedTag);
		}

		@Override
		protected void onComplete()
		{
			if (length > 4)
			{
				throw new ApiException(446, "Error decoding.");
			}
			// Starting from all ones when the first byte's top bit is set sign-extends the result:
			// content FF 7F gives -1, then 0xFFFFFFFF, then 0xFFFFFF7F, which is -129.
			value = ((content[0] & 0x80) != 0) ? 0xFFFFFFFF : 0; // sign extend
			for (int i = 0; i < length; i++)
			{
				value = (value << 8) | ((int)content[i] & 0xFF);
			}
		}
	}
