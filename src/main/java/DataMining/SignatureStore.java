package DataMining;

/**
 * Created by SignatureFinder; it holds nothing yet.
 */
public class SignatureStore
{
}
