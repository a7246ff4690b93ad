/*
 * Holds the SSH algorithm names this code knows and turns a caller's requested lists into lists
 * the running security provider supports. Name constants and fixed arrays are built once at class
 * load. The list methods rebuild the supported names on every call from
 * SecurityProvider.getDefault(). The filter methods pass those lists to filterAlgorithms, which
 * keeps the requested names that match, applies a default when nothing was requested, and throws
 * EncodingException2 when the result would be empty. gssOids and clampDhKeySize are separate
 * helpers.
 */
package LanneTro;

import java.util.Vector;

public class SshAlgorithms2
{
    public static char pathSeparator = 47;
    /**
     * Built from pathSeparator, so it must stay declared after it, because static fields are
     * initialized from top to bottom.
     */
    public static String pathSeparatorText = "" + pathSeparator;
    /**
     * These names come from method calls rather than compile-time constants, so they are set
     * during class initialization in textual order. kexAlgorithms below reads them and would see
     * null if it were moved above them. Example: group1 with sha1 gives
     * diffie-hellman-group1-sha1.
     */
    public static final String group1Sha1 = diffieHellmanName("group1", "sha1");
    public static final String group14Sha1 = diffieHellmanName("group14", "sha1");
    public static final String groupExchangeSha1 = diffieHellmanName("group-exchange", "sha1");
    public static final String groupExchangeSha256 = diffieHellmanName("group-exchange", "sha256");
    /**
     * The GSS names end in Base64 text computed from the DER-encoded mechanism OID, so their text
     * is known only at run time, as gssName produces it.
     */
    public static final String gssGroup1Sha1 = gssName("group1", "sha1", "1.2.840.113554.1.2.2");
    public static final String gssGroup14Sha1 = gssName("group14", "sha1", "1.2.840.113554.1.2.2");
    /**
     * Fixed preference arrays; the list methods below build their own provider-dependent lists
     * instead of reading these.
     */
    public static final String kexAlgorithms[] = { group14Sha1, group1Sha1, groupExchangeSha256, groupExchangeSha1, "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521" };
    public static final String cipherAlgorithms[] = { "aes256-ctr", "aes192-ctr", "aes128-ctr", "aes256-cbc", "aes192-cbc", "aes128-cbc", "3des-ctr", "3des-cbc", "blowfish-cbc", "arcfour256", "arcfour128", "arcfour", "cast128-cbc", "aes256-gcm@openssh.com", "aes128-gcm@openssh.com" };
    public static final String compressionAlgorithms[] = { "none", "zlib" };
    public static final String macAlgorithms[] = { "hmac-sha1", "hmac-md5", "hmac-sha2-256", "hmac-sha2-512", "hmac-ripemd160", "hmac-sha1-96", "hmac-md5-96", "hmac-sha2-256-96", "hmac-sha2-512-96", "hmac-ripemd160-96" };
    public static final String publicKeyAlgorithms[] = { "ssh-rsa", "ssh-dss", "x509v3-sign-rsa", "x509v3-sign-dss", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521", "ssh-ed25519" };
    /**
     * The first and last entries match the bounds that clampDhKeySize enforces.
     */
    public static final int dhKeySizes[] = { 1024, 1536, 2048, 3072, 4096, 6144, 8192 };
    /**
     * Hexadecimal strings, seven entries like dhKeySizes; turning one into a number needs radix-16
     * parsing, such as new BigInteger(s, 16).
     */
    public static final String dhPrimes[] = { "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", "DF09936D6567325CD4EDE975CB3B9BFFB26C5EC31A71ABA0931BE89AEEB81A531708540B7EA03875E5DF4935ED021F3955D5C941BB682DBDA5425F4EF84DD1F42C6DCC5E313D64DE5B658682A51785102358771DDB6C2B86079C3D0A4EB0DA149E7B2CAC0AC254FFBCD82DF11D74A4E0BBE3FA0AD0675B8A3C6E794E943B7F3799BA8C0F80D602F85D3032D206A96EB16DAFD2C036F8D4F3DA1CCDB2178F08BD851D7BB1C2E964F48F91B2546916E76A80D8E16F700E1FC194308DD6AF5B1533", "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", "D3230D237572ECE9F92358715EBAC3A4D89F2D6B4DC39F056450263BEF1665FBD7B93916ABC867B7064802159D273C7EB01C5F9281A3D6DCCB7CF997D385998EC0E1FA3319AFE771A90ADBACEB414A020630D7C7F161FAFEC6C9FC06D3205C712AAE8848A1B2C21DFF301C7FFC0B75D13F060A313C32AFEEAF1493F641760EBEF38829B3371699D2A3264D0ECEB4E5C19581ED8C57699F559B9828BBFE147952E289F0E171C9C60335DD2F492CB409A4DB97BDF86E2DBA605064DB040A3DF5678E24F66718CA115C95C892FF7AEDFAABC2E6414716298CEC1A604270FEADF191B7C8A59C238C395A65442C0B963BF83025BED3951A271B7440EC7687C31DE63355DA7FEAC15DC962C7BF7614EB59B077B9889AD8703DFE98AC99615B722A0ABE89956D1058E025C7733420CB51D7E1608EFF2C0A30C9A5EB77CCA02C6B00CE781B172001C6C458630890062E27CE307D513A7686A69D1D548DE8334B13136D9E842A5E17FD67522C93823E03F08AEE8024AF5D88B2EE01D4D9980084F01CBFBB", "DA110847314B537539F2A20681212A0B2ED264BF1F2595B817CC516D5AA4211585948B248F77277B11AB206738C71B5FB2FCC4041927B40B985282795A89EF66BDB111E1D07D790AC487DA5841B66FC407ED5DD8612703136422C442139C12040CE776FEB6C8B59B95408F31FB50073AD54B03F97113E61BE577E76D13AA971BA82CEE621C31C4770A7E076245A16689A9FE3E9190FB617FB330AA70AAC623B447D1858C24993D486C2B9A3C63FFCB3F230E7185F163C1EED434C24EE11EAC5B2369FEAF790523BD8BF7E8F9C87467ED6C89E5596974DCA6960E537259EA3AA587BF5198B26CE37638BC57012851903BB4CC0E2A28EC741EECB6220556EC5C118AE0142E5374AE2A3D1CEF165C09C0988A37877BCA6BBCAE28D52DA6701BF077307195C3618D4CAC58DDF64B6A8C2BF8E2FDCC0840973A8ED1F8413689BE05EA54AB6CD30464F94DD926D8CEC6B56704F534C6D8329A27ECAD9836721BC0C283E63CDA54FCEA851C0203E747BB02B75C92036928EFC201FFCBB747A2E093CCED157C3C3F74258D5607B6B8AA330DECCF42A73A6F81D300BAFCA921BAFF635DFC90824938F7454B258C1967FF90C1D828E028F9FA86AA7B287A87EC750EDCECEEEC223EAEA78511CB3C0130043950478737FDF6D56EA2B705D5E4C57701E955A9C862DBCAF36D0624D2F2C20616AA3E0478A4A722BBA577BC02578EE58DD7278B", "E95A4131F86234D27EE1E51791599559EEDB618912E4FE36B81B80CDA4D497959DBFAEE929317A66BE64A328BAB6183EA5A5CBB3581490B4B613B225ADD00EFD38540356E0F4716229CDDB260283AF044FDAF1EF9248BB0CE9031C117CF15D3259B3E7B0301CA1AAC91AFA7A57CCDEED2DA4EFC2DBC7A9FC53BB4D3CB2D57D209D5DDEF25DE14F8226404296BD504EC14F6340F0AA2A1A943B9552C4B91D3EB48C08A13671C36EE5042857625DD2CB58965C0975EB775057FF82BC2B8B69D0BF26E2F80115B3E1A984D1D73D9D02AD69C3A1AF90EC915DE6FC9F574BD755B2EF6BBE62F3717E128DC797A06FE35C1C28CED57A0F64F61A4439ACFE7A7B95A1A948417A5B8B69916A32989B00E2C3FB7C74139A4DA9E533C439E59FC7C4F90780D2BBCDF012C499C15A1E0B5C318F84FB17DF97AB3EC356FD0072CFA3884EFBED319009DE6DBF2A5C7C87A93DEB04CCD9147EF8C9BEC2FD713793E4F0BF8C4EFCEBFBF95D555E523AB5D742808C4E425979A1C216C8CB2B42C7715B8CA5907E84E6FBC35DA7BFBFC892870B659C882C6E3697E0DCC6C24771F26D51A890786DA516DBC2D161680B134F1715B32F734E667650398EC2241AF78877BB3D61D83D0158DDE894862EE6E1BEE278724EA7B34C74F0A5D6B7F79F1322E20AD5757E11D9AC31BFE27C56ABB23A275130533433DC41DDBA1081E3A018E0D0B55DF33ECAE104909DC74F1CA2256CFD423A859B0AC2112A0AE684396C0029AD07D0D30AC84FFD2C2E80B74DE29310FCAFE7D0CB8864729B6FD1F86052D7DD9A9CB085A186259A67C175B3F81C5DA19AFED1BF9C5C07F40A29ED47ED4F1C7DE878B8411E3239ED15AC0E4CCC1D7F8842E9FD9C989F301E2689F800C3D14A38810906A36EEA34207014E99C843C599D56FCFBC14278A2A009C13B6E4AC7460B54D2C7EF38D72AC450540097D2AF609D3FFF874D14582FA8FF21027DEC92844BD22A9A7EC14C66BCC8DB1E058B95AF87ACB60A5725767A76C9185744E483BCCD9278ED9FF15A04061D0F6E32D98B6853A39AA498673C7DD012982B1913B3C3CE2C7080E809C413", "D2D64D8CC6FDFA9897C8AE805EA7CB972D7A10F5A268EB5B33B0CCE2C75E480365A49070185D8B316872BAF0F3AAF94498A8E0007A13D574C905441F19D4B0D55A83E2A70C09F7B3E353DEA76F5FEB4191E31F4A52D0BC643B9FD1959BDF8B99C13F245B5D9E8589D6C18A844814486F25A8E189B964A9E72675DDE4D759C901C09F7C24CB3E939B54D2009AE9331446C1EDE5FA9D0A33B36F6A6C9B55E956A94169FBE9C1A24EC9A3E497371F4131F2B1E4FB25A1BB27B23A6661155F37C6EC913E5CB207AD894C2319852C556CA040C6B72DE6E913BCF419E5914507119F771206FAB25B1D6BAD57AFEAF74D807CC576549CD979B0AAC13F5D2B637CCF4A54D2D903A4B29C16B9E8BEE8AD6200D24E4E3E97EB25B2DD13C31AE2A4F27D6EFBFA113F9334F92204FCFFCAA5EBDCCBA986C5B6E665FE71D6654ACA3C8051424133597FD65A18BB2AA24FFDD8B09A8758D984E09BE1F55B16A37B36B058295B1E9942A89D386D4B4DB58C516429248052D97DE42BFC32AB14F13D7F963E86867B8B7245062061C9F315EA94C38FCC0E118373BEFC41D1004CF0FA6D951E20BAC5D2C15F5796163469B88A75FE5F5D2C69C949DA47DAC75D22869F37FAB2490791FA5A5854360EAA13701CEE40EC371797272A12746ABA9CB303224B82F8CCE3F62C0D3EA0D62BF3B2C387E015B1A96A4C4A2A73ADA521B0536B81A536A5119EC559D524BA7F2B25A094A164A4EEBB8ADA886DCBA9647FC4D2D4A91BA0DB32805EDA75B61E09F44BC49862D70B8F28C8E630CD6F0DF245535D79DCD75ECBDE51B29AA6DD3F59736E5028E3AB1E75CFCDA1FF9E6F8D52027A4BC218FC9A9E660BF7EB14D300F4199C04B24725405AFA6535DF0837FEF33C0F8B57B9BDFFB1D956E7B40E822FF40603FB5417523B115FE5864094001CEF2526395C19532F153C4630B95E9835FAC985E1C9DF62188DBA12D5B8BEEB414FFD90AFEDF8F986DF33EF5BC7F7C16ACDC4D40A00822CE17A9724066EED89127195BB9D037CB7FB74AA7178A1A4CBECC5D9F67747AA74156C70E54BABA8641A55B93637385A0D1D56E5220867B5A11ED44CFC405AC238DC39690A966A2DE238FFA1E3B3C859D988DE14916C32AB2A2CB35C57F3609C34F1E8E4B5FAC2F446E0EB78CFD64DD7A3570677D373E8FEC6FF47D5471577D92F22B115D03F302C8CD1A43FCDCEBBA823EE942D7733FF7F78672BEAACCEA279744CC14D60E3912E81A14421989CF5B2C10FD1CDB6CA95E2CA8C574AA6C4F3856602A0D32A9978697752878C0DCB50EF5463EE61C83F776AB9D8098755AF00D2972D3E5E502C39A9CE52C8588472C1D3242CA658290F472D48CB0876752643C2F63CFEB66DF6E93C8BE2404DFA10AB3D8EEF214C371DC0EC29755C086574B1AA92A892B517F6E01056DD5EFEB2437E23100E4A4C3B0B" };

    /**
     * Returns the key-exchange names in this order: the two fixed Diffie-Hellman groups, then the
     * two group-exchange variants with sha1 before sha256, then the three ECDH curves. No provider
     * check is made, so every call gives the same result.
     */
    public static String[] kexAlgorithmList()
    {
        Vector algorithms = new Vector();
        algorithms.add(group14Sha1);
        algorithms.add(group1Sha1);
        algorithms.add(groupExchangeSha1);
        algorithms.add(groupExchangeSha256);
        algorithms.add("ecdh-sha2-nistp256");
        algorithms.add("ecdh-sha2-nistp384");
        algorithms.add("ecdh-sha2-nistp521");

        // toArray with a zero-length String array allocates a String[] of the right size, which
        // makes the cast valid.
        return (String[]) algorithms.toArray(new String[0]);
    }

    /**
     * Case-insensitive match against the two group-exchange names; a null argument throws
     * NullPointerException because the call is made on it.
     */
    public static boolean isGroupExchange(String algorithmName)
    {
    	return
    		algorithmName.equalsIgnoreCase(groupExchangeSha1) ||
    		algorithmName.equalsIgnoreCase(groupExchangeSha256);
    }

    /**
     * The same case-insensitive test for the three ECDH curve names; for example,
     * ECDH-SHA2-NISTP384 returns true.
     */
    public static boolean isEcdhCurve(String algorithmName)
    {
    	return
    		algorithmName.equalsIgnoreCase("ecdh-sha2-nistp256") ||
    		algorithmName.equalsIgnoreCase("ecdh-sha2-nistp384") ||
    		algorithmName.equalsIgnoreCase("ecdh-sha2-nistp521");
    }

    /**
     * Builds the cipher names the default provider can serve, always starting with none.
     * filterAlgorithms relies on this: a list whose index zero is none has a default when the
     * caller requests nothing. A family is added only when the provider reports its key algorithm,
     * and CAST128 counts under either spelling.
     */
    public static String[] cipherList()
    {
        SecurityProvider sp = SecurityProvider.getDefault();
        Vector algorithms = new Vector();
        algorithms.add("none");

        if(sp.hasKeyAlgorithm("AES"))
        {
            algorithms.add("aes256-ctr");
            algorithms.add("aes256-cbc");
            algorithms.add("aes192-ctr");
            algorithms.add("aes192-cbc");
            algorithms.add("aes128-ctr");
            algorithms.add("aes128-cbc");
            algorithms.add("aes128-gcm@openssh.com");
            algorithms.add("aes256-gcm@openssh.com");
        }

        if(sp.hasKeyAlgorithm("3DES"))
        {
            algorithms.add("3des-ctr");
            algorithms.add("3des-cbc");
        }

        if(sp.hasKeyAlgorithm("CAST5") || sp.hasKeyAlgorithm("CAST128"))
            algorithms.add("cast128-cbc");

        if(sp.hasKeyAlgorithm("BLOWFISH"))
            algorithms.add("blowfish-cbc");

        if(sp.hasKeyAlgorithm("ARCFOUR"))
        {
            algorithms.add("arcfour");
            algorithms.add("arcfour128");
            algorithms.add("arcfour256");
        }

        return (String[]) algorithms.toArray(new String[0]);
    }

    public static String[] publicKeyList()
    {
        SecurityProvider sp = SecurityProvider.getDefault();
        Vector algorithms = new Vector();

        if(sp.hasCipher("RSA"))
        {
            algorithms.add("ssh-rsa");
            algorithms.add("ssh-rsa-cert-v01@openssh.com");
            algorithms.add("x509v3-sign-rsa");
        }

        if(sp.hasCipher("DSA"))
        {
            algorithms.add("ssh-dss");
            algorithms.add("x509v3-sign-dss");
        }

        if(sp.hasCipher("ECC"))
        {
            algorithms.add("ecdsa-sha2-nistp256");
            algorithms.add("ecdsa-sha2-nistp384");
            algorithms.add("ecdsa-sha2-nistp521");
            algorithms.add("ssh-ed25519");
        }

        return (String[]) algorithms.toArray(new String[0]);
    }

    /**
     * Fixed list with none first; for an empty request, filterCompression's default picks only
     * none and not the zlib entries.
     */
    public static String[] compressionList()
    {
        Vector algorithms = new Vector();
        algorithms.add("none");
        algorithms.add("zlib");
        algorithms.add("zlib@openssh.com");
        return (String[]) algorithms.toArray(new String[0]);
    }

    /**
     * MAC names with none first; each hash family the provider reports adds both its plain and its
     * -96 name, for example HMACSHA256 adds hmac-sha2-256 and hmac-sha2-256-96.
     */
    public static String[] macList()
    {
        SecurityProvider sp = SecurityProvider.getDefault();
        Vector algorithms = new Vector();
        algorithms.add("none");

        if(sp.hasMac("HMACSHA1"))
        {
            algorithms.add("hmac-sha1-96");
            algorithms.add("hmac-sha1");
        }

        if(sp.hasMac("HMACMD5"))
        {
            algorithms.add("hmac-md5");
            algorithms.add("hmac-md5-96");
        }

        if(sp.hasMac("HMACSHA256"))
        {
            algorithms.add("hmac-sha2-256");
            algorithms.add("hmac-sha2-256-96");
        }

        if(sp.hasMac("HMACSHA512"))
        {
            algorithms.add("hmac-sha2-512");
            algorithms.add("hmac-sha2-512-96");
        }

        if(sp.hasMac("HMACRIPEMD160"))
        {
            algorithms.add("hmac-ripemd160");
            algorithms.add("hmac-ripemd160-96");
        }

        return (String[]) algorithms.toArray(new String[0]);
    }

    /**
     * Maps a bit mask to mechanism OID strings: bit 1 adds the first OID and bit 2 the second, in
     * that order, and higher bits are ignored. Example: 2 yields only the second OID, while 3 or 0
     * yields both.
     */
    public static String[] gssOids(int providerSupport)
    {
        Vector oids = new Vector();

        // zero selects every mechanism
        if(providerSupport == 0)
            providerSupport = 255;

        if((providerSupport & 1) != 0)
            oids.add("1.2.840.113554.1.2.2");

        if((providerSupport & 2) != 0)
            oids.add("1.3.6.1.4.1.311.2.2.10");

        return (String[]) oids.toArray(new String[0]);
    }

    private static String diffieHellmanName(String group, String hash)
    {
        return "diffie-hellman-" + group + "-" + hash;
    }

    /**
     * Encodes the OID in DER, passes the encoding to ByteUtils2.hash with 1 as its first argument,
     * and appends the Base64 of the result, giving gss-<group>-<hash>-<base64>. The group and hash
     * arguments only name the result; the digest input is the OID alone.
     */
    private static String gssName(String group, String hash, String oid)
    {
        DerWriter3 writer = new DerWriter3();
        writer.writeOid(oid);
        byte oidData[] = writer.toBytes();
        oidData = ByteUtils2.hash(1, oidData);
        return "gss-" + group + "-" + hash + "-" + ByteUtils2.toBase64(oidData);
    }

    /**
     * Each filter wrapper rebuilds its available list from the provider on every call and supplies
     * the type word used in the error message.
     */
    public static String[] filterCompression(String algorithms[])
    {
        return filterAlgorithms(algorithms, "compression", compressionList());
    }

    public static String[] filterCiphers(String algorithms[])
    {
        return filterAlgorithms(algorithms, "cipher", cipherList());
    }

    public static String[] filterKexAlgorithms(String algorithms[])
    {
        return filterAlgorithms(algorithms, "key exchange", kexAlgorithmList());
    }

    public static String[] filterMacs(String algorithms[])
    {
        return filterAlgorithms(algorithms, "message authentication code", macList());
    }

    public static String[] filterPublicKeys(String algorithms[])
    {
        return filterAlgorithms(algorithms, "public key", publicKeyList());
    }

    /**
     * Returns the requested names that appear in the available list, in request order and spelled
     * as in the available list. Example: the request {AES128-CTR, foo} with AES present yields
     * {aes128-ctr}; foo is dropped without error, and a name requested twice appears twice.
     */
    public static String[] filterAlgorithms(String algorithms[], String algorithms_type, String available_algorithms[])
    {
        Vector filtered = new Vector();

        // For a null or empty request, a default applies only when the available list starts with
        // none. Compression then gets just none, and any other type gets every available entry
        // after index zero, so the leading none is left out.
        if((algorithms == null) || (algorithms.length <= 0))
        {
            if("none".equalsIgnoreCase(available_algorithms[0]))
            {
                if("compression".equals(algorithms_type))
                    filtered.addElement("none");
                else
                {
                    for(int j = 1; j < available_algorithms.length; j++)
                        filtered.addElement(available_algorithms[j]);
                }
            }
        }
        else
        {
            for(int i = 0; i < algorithms.length; i++)
            {
                String algorithm = algorithms[i];

                // The break stops after the first match, so one requested name adds at most one
                // entry.
                for(int j = 0; j < available_algorithms.length; j++)
                {
                    if(!algorithm.equalsIgnoreCase(available_algorithms[j]))
                        continue;

                    filtered.addElement(available_algorithms[j]);
                    break;
                }
            }
        }

        // An empty result always throws EncodingException2 with code 1005, naming the type and
        // both lists, so this method never returns an empty array.
        if(filtered.size() == 0)
        {
            String message = "There were no known " + algorithms_type + " algorithms in algorithm list \"" + ByteUtils2.join(algorithms, ",") + "\". " + "Please use one of the following algorithms: \"" + ByteUtils2.join(available_algorithms, ",") + "\".";
            throw new EncodingException2(1005, message);
        }

        return (String[]) filtered.toArray(new String[0]);
    }

    /**
     * Clamps into the range 1024 to 8192 without rounding to a dhKeySizes entry: 512 becomes 1024,
     * 10000 becomes 8192, and 2000 stays 2000.
     */
    public static int clampDhKeySize(int keySize)
    {
        if(keySize < 1024)
            keySize = 1024;
        else if(keySize > 8192)
            keySize = 8192;
        return keySize;
    }

}
