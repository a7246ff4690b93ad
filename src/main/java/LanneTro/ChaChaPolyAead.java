package LanneTro;

/**
 * AEAD方式の暗号化・復号処理を提供します。
 *
 *
 */
@SuppressWarnings("all")
public class ChaChaPolyAead extends AesCfbFactory {
	/**
	 * 内部ステートを意味する定数。(初期化状態)
	 */
	public static final int STATE_INIT  		=	0;
	
	/**
	 * 内部ステートを意味する定数。(更新状態: A-DATA)
	 */
	public static final int STATE_UPDATE		=	1;
	
	/**
	 * 内部ステートを意味する定数。(暗号文処理状態)
	 */
	public static final int STATE_FINAL 	=	2;
	
	/**
	 * AAD及び暗号文から認証タグを算出するために使用されるアルゴリズム
	 */
	private static Poly13053 mac = new Poly13053();
	
	/**
	 * 処理状態を初期化し、認証タグの算出に用いる鍵を設定します。
	 * @param state パラメータ等を格納するワークのインスタンス
	 */
	static void resetCipher(final CipherState state){
		try{
			ChaCha20Engine.processBytes(state.keyBytes, state.stateWords, state.counterWords, new byte[64], 0);
			mac.update(state.keyBytes);
			state.phase = STATE_INIT;
			state.byteCount = 0;
		}catch(final QueryException ignore){}
	}

	/**
	 * 追加認証データ(AAD)を設定し、16バイト境界までゼロで埋めて認証タグの算出に取り込みます。
	 * @param state	パラメータ保持用のインスタンス
	 * @param value 設定する値
	 */
	public static void setNonce(final CipherState state, final byte[] value){
		final int remain = value.length % 16;

		state.aad = value;
		mac.update(value, 0, value.length);
		if(remain > 0){
			final byte[] pad = new byte[16 - remain];
			mac.update(pad, 0, pad.length);
		}
		state.phase = STATE_UPDATE;
	}

	/**
	 * 暗号化・復号処理を実行します。
	 * 本メソッドは、処理対象となるバイト列を、暗号化 (encrypt) または復号 (decrypt)します。
	 * 復号処理における内容はencrypt=falseとしてください。
	 * @param state 作業用バッファ
	 * @param buf 処理対象となるバイト列
	 * @param encrypt 処理方法を示す値。暗号化の場合は<code>true</code>を、復号の場合は<code>false</code>を指定してください。
	 */
	public static void process(final CipherState state, byte[] buf, final boolean encrypt) throws QueryException{
		if(state.phase == STATE_UPDATE){
			state.phase = STATE_FINAL;
		}else if(state.phase != STATE_FINAL){
			throw new QueryException("Invalid arguments.");
		}
		if(buf == null) buf = new byte[0];
		state.byteCount += buf.length;
		if(encrypt){
			ChaCha20Engine.processBytes(buf, state.stateWords, state.counterWords, state.keyBytes, 0);
			mac.update(buf, 0, buf.length);
		}else{
			mac.update(buf, 0, buf.length);
			ChaCha20Engine.processBytes(buf, state.stateWords, state.counterWords, state.keyBytes, 0);
		}
	}

	/**
	 * 処理完了を設定します。
	 * @param state　作業用バッファ
	 * @param buf 暗号化時は認証タグの出力先、復号時は検証する認証タグ
	 * @param encrypt 処理方法を示す値。暗号化の場合は<code>true</code>を、復号の場合は<code>false</code>を指定してください。
	 * @throws QueryException 状態が不正な場合、または復号時にタグが指定されていない場合にこのエラーが発生します。
	 */
	public static void finish(final CipherState state, final byte[] buf, final boolean encrypt) throws QueryException{
		if(state.phase != STATE_FINAL) throw new QueryException("Invalid arguments");
		final byte[] lenTag = new byte[8];
		final int remain = (int)(state.byteCount % 16);
		if(remain > 0){
			final byte[] pad = new byte[16 - remain];
			mac.update(pad, 0, pad.length);
		}
		encodeLengthBlock(lenTag, state.aad.length);
		mac.update(lenTag, 0, lenTag.length);
		encodeLengthBlock(lenTag, state.byteCount);
		mac.absorb(lenTag, 0, lenTag.length);

		if(encrypt){
			System.arraycopy(mac.getTag(), 0, buf, 0, mac.blockSize() / 8);
		}else{
			if((buf == null) || (buf.length == 0)) throw new QueryException("tag not exists.");
			if(!ArrayUtils2.constantTimeEquals(buf, mac.getTag()))
				throw new ServiceException(2001, "Failed to decrypt: invalid cipher/tag.");
		}
		state.phase = STATE_INIT;
	}

	private static void encodeLengthBlock(byte[] pad, final long len){
		final int upper = (int)(len >> 32);
		if((pad == null) || (pad.length < 8)) pad = new byte[8];
		for(int j = 0; j < 4; j++) pad[j] = (byte)(len >> (8 * j));
		for(int j = 0; j < 4; j++) pad[4 + j] = (byte)(upper >> (8 * j));
	}
}
