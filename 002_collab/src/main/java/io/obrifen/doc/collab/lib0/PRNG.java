package io.obrifen.doc.collab.lib0;

import java.util.List;

/**
 * Random helpers drawing from one seeded java.util.Random per instance.
 */
public class PRNG {
    private final java.util.Random _random ;

    private PRNG(int seed){
        // The same seed gives the same sequence.
        _random= new java.util.Random(seed);
    }

    public static PRNG create(int seed){
        return new PRNG(seed);
    }

    public static PRNG create(){
        return new PRNG(Random.uint32());
    }

    public double next(){
        return _random.nextDouble();
    }

    public static boolean bool(PRNG gen){
        return gen.next()>=0.5;
    }

    /**
     * @param gen
     * @param min (inclusive)
     * @param max (inclusive)
     * @return
     */
    public static long long53(PRNG gen,long min,long max){
        // next is in [0, 1), so floor keeps the result in [min, max]; e.g. min 1, max 6 and next
        // 0.99 give floor(6.94) = 6.
        return (long) Math.floor(gen.next() * (max + 1 - min) + min);
    }

    /**
     * @param gen
     * @param min (inclusive)
     * @param max (inclusive)
     * @return
     */
    public static long unsignedLong53(PRNG gen,long min,long max){
        return Math.abs(long53(gen,min,max));
    }

    /**
     * @param gen
     * @param min (inclusive)
     * @param max (inclusive)
     * @return
     */
    public static int int32(PRNG gen,int min,int max){
        // Computed in long so max - min cannot overflow int; flooring over the max - min + 1
        // values gives each the same share, e.g. 32..126 with next 0.5 gives 47 + 32 = 79.
        long result=(long) Math.floor(gen.next() * ((long) max + 1 - min))+min;
        if(result>Integer.MAX_VALUE){
            return Integer.MAX_VALUE;
        }
        return Math.toIntExact(result); // throw an exception if {@code value > Integer.MAX_VALUE}
    }

    /**
     * @param gen
     * @param min (inclusive)
     * @param max (inclusive)
     * @return
     */
    public static int uint32(PRNG gen,int min,int max){
        return Math.abs(int32(gen,min,max));
    }

    /**
     * @param gen
     * @return 0 to 1
     */
    public static double real53(PRNG gen){
        return gen.next();
    }

    public static String nextChar(PRNG gen){
        // Printable ASCII from space to tilde.
        return Strings.fromCharCode(int32(gen,32,126));
    }

    public static String letter(PRNG gen){
        // Lowercase a to z.
        return Strings.fromCharCode(int32(gen,97,122));
    }

    public static String word(PRNG gen){
        return word(gen,0,20);
    }
    public static String word(PRNG gen,int minLen,int maxLen){
        int len=int32(gen,minLen,maxLen);
        StringBuilder str=new StringBuilder();
        for(int i=0;i<len;i++){
            str.append(letter(gen));
        }
        return str.toString();
    }

    public static String utf16Rune(PRNG gen){
        // All code points here lie in the BMP, so each rune is one char.
        int codepoint = int32(gen, 0, 256);
        return new String(java.lang.Character.toChars(codepoint));
    }


    public static String utf16String(PRNG gen){
        return utf16String(gen,20);
    }

    public static String utf16String(PRNG gen,int maxlen){
        int len= int32(gen, 0, maxlen);
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < len; i++) {
            str.append(utf16Rune(gen));
        }
        return str.toString();
    }

    public static <T> T oneOf(PRNG gen,T[] array){
        // array must be non-empty.
        return array[int32(gen,0,array.length-1)];
    }

    public static <T> T oneOf(PRNG gen,List<T> list){
        return list.get(int32(gen,0,list.size()-1));
    }

    public static Uint8Array uint8Array(PRNG gen,int len){
        Uint8Array buf=Buffer.createUint8ArrayFromLen(len);
        for(int i=0;i<buf.length();i++){
            // Each byte is 0 to 255.
            buf.set(i,int32(gen,0,255));
        }
        return buf;
    }



}
