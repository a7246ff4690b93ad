/*
 * Supplies a range named "TOMORROW": the reader value is the start of the next day, and the writer
 * value is the start of the day after. Both are DATETIME values formatted with the source's writer
 * settings.
 */
package LanneTro;

class TomorrowDateRange extends AbstractSourceBase{
	
	public TomorrowDateRange(RedisConnection2 source){
		super(source);
		}
		
		@Override
		public String getName(){
			return "TOMORROW";
			}
			
			// Start of tomorrow
			@Override
			public ResourceBinding createReader(){
				Context3 date=new Context3();
				date.addDays(1);
				// Rebuilding from year, month and day with zeroed hour, minute and second drops
				// the current time of day.
				date=new Context3(date.getYear(),date.getMonth(),date.getDay(),0,0,0);
				ResourceBinding transform=new ResourceBinding(DataType2.DATETIME,((RedisConnection2)source).getWriterSettings().format(date));
				return transform;
				}
				
				// Start of the day after tomorrow
				@Override
				public ResourceBinding createWriter(){
					Context3 date=new Context3();
					// One day past the reader's date, so the two values lie one day apart.
					date.addDays(2);
					date=new Context3(date.getYear(),date.getMonth(),date.getDay(),0,0,0);
					ResourceBinding transform=new ResourceBinding(DataType2.DATETIME,((RedisConnection2)source).getWriterSettings().format(date));
					return transform;
					}
					}
