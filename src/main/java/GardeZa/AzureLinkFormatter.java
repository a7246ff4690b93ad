package GardeZa;

public class AzureLinkFormatter extends SingleValueFormatter implements Function2 {
    @Override
    public String getInfo() {
        return "<rsb:info title='[ rss:attr | azurelink(sharedkey, account, container, blob [, contenttype]) ]' desc='Retrieves the link required for Azure.'>" +
                    "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />" +
                    "<input name=sharedkey   desc='The shared key used to access Azure.' required=true />" +
                    "<input name=account     desc='The account used to access Azure.' required=true />" +
                    "<input name=container   desc='The name of the container.' required=true />" +
                    "<input name=blob        desc='The name of the blob.' required=true />" +
                    "<input name=contenttype desc='The optional content type of the file.' />" +
                    "<output desc='The link required for Azure.'/>" +
                "</rsb:info>";
    }
    
    @Override
    public String format(String name, String[] args) throws ApiException2 {
        // Fewer than four arguments is an error, and arguments past the fifth are ignored.
        if (args.length < 4) {
            throw new ApiException2("missingparameters", "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
        }

        String azureUrl = "mscs://" + args[1] + ".blob.core.windows.net/" + args[2] + "/" + args[3];
        
        String sharedKey = StringUtil.urlEncode(args[0]);
        azureUrl += "?SharedKey=" + sharedKey;

        if (args.length > 4) {
            String contentType = StringUtil.urlEncode(args[4]);
            azureUrl += "&contentType=" + contentType;
        }

        return azureUrl;
    }
}
