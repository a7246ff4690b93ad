package GardeZa;

public class S3LinkFunction extends SingleValueFormatter implements Formatter2 {

    @Override
    public String getDescriptor() {
        return
                "<rsb:info title='[ rss:attr | s3link(sharedkey, accesskey, bucket, path) ]'" +
                        " desc='Retrieves the link required for S3.'>" +
                        "<ns prefix=Miscellaneous   " +
                        " name=http://www.datafeed.example/formatters/misc" +
                        " />" +
                        "<input name=sharedkey   desc='The shared key used to access Amazon.' required=true" +
                        " />" +
                        "<input name=accesskey   desc='The access key used to access Amazon.' required=true" +
                        " />" +
                        "<input name=bucket      desc='The bucket used to access Amazon.' required=true" +
                        " />" +
                        "<input name=path        desc='The path within the bucket for your Amazon account.' required=true" +
                        " />" +
                        "<output desc='The link required for S3.'/>" +
                        "</rsb:info>";
    }

    @Override
    public String format(String name, String[] parms) throws ApiException2 {

        // Fewer than four parameters throws missingparameters; parameters after the fourth are
        // ignored and values are inserted without encoding.
        if (parms.length < 4) {
            throw new ApiException2("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");
        } else {
            return "s3://" + parms[2] + ".s3.amazonaws.com/" + parms[3] +
                    "?SharedKey=" + parms[0] + "&AccessKey=" + parms[1];
        }
    }

}
