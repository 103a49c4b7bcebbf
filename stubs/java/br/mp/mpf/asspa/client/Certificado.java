/*
 * Stand-in for the maker's library (br.mp.mpf.asspa.client), written from its callers in this program.
 */
package br.mp.mpf.asspa.client;

import br.mp.mpf.pgr.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Um arquivo de chaves: o par RSA do usuário, com a parte privada cifrada pela senha de 16
 * caracteres, e por computador a assinatura que o autoriza ou a marca de pedido pendente.
 */
public class Certificado {

	private static final Logger log = LoggerFactory.getLogger(Certificado.class);
	private static final String ASSINATURA = "SHA256withRSA";

	private final File arquivo;
	private final String senha;
	private Properties dados = new Properties();
	private PublicKey publica;
	private PrivateKey privada;

	public Certificado(String path, String senha) {
		this.arquivo = new File(path);
		this.senha = senha;
	}

	public String getPath() {
		return arquivo.getAbsolutePath();
	}

	/** Gera um par de chaves, com o texto somado à semente, e grava o arquivo. */
	public boolean gerarCertificado(String textoAleatorio) {
		try {
			SecureRandom aleatorio = new SecureRandom();
			aleatorio.setSeed(textoAleatorio.getBytes(StandardCharsets.UTF_8));
			KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
			gerador.initialize(2048, aleatorio);
			KeyPair par = gerador.generateKeyPair();
			publica = par.getPublic();
			privada = par.getPrivate();
			byte[] iv = new byte[12];
			aleatorio.nextBytes(iv);
			byte[] cifrada = cifra(Cipher.ENCRYPT_MODE, "AES/GCM/NoPadding", senha, iv, privada.getEncoded());
			dados = new Properties();
			dados.setProperty("publica", Util.arrayDeBytes2String(publica.getEncoded()));
			dados.setProperty("privada", Util.arrayDeBytes2String(iv) + ":" + Util.arrayDeBytes2String(cifrada));
			Config.grava(arquivo, dados);
			return true;
		} catch (Exception e) {
			log.error("Erro ao gerar as chaves.", e);
			return false;
		}
	}

	/** Lê o arquivo; false se ele não existe ou se a senha não abre a chave privada. */
	public boolean verificarSenha() {
		try {
			Properties lidos = Config.carrega(arquivo);
			byte[] privadaCifrada = Util.string2ArrayDeBytes(lidos.getProperty("privada"));
			byte[] iv = Arrays.copyOf(privadaCifrada, 12);
			byte[] pkcs8 = cifra(Cipher.DECRYPT_MODE, "AES/GCM/NoPadding", senha, iv,
					Arrays.copyOfRange(privadaCifrada, 12, privadaCifrada.length));
			KeyFactory fabrica = KeyFactory.getInstance("RSA");
			privada = fabrica.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			setPublica(lidos.getProperty("publica"));
			dados = lidos;
			return true;
		} catch (Exception e) {
			log.debug("Arquivo de chaves {} não abriu com a senha dada.", arquivo, e);
			return false;
		}
	}

	public byte[] Assinar(byte[] conteudo) throws GeneralSecurityException {
		Signature assinatura = Signature.getInstance(ASSINATURA);
		assinatura.initSign(privada);
		assinatura.update(conteudo);
		return assinatura.sign();
	}

	/** @return a chave pública cifrada com a chave de 16 caracteres, como o servidor a espera */
	public byte[] getPublicaEncriptada(String chave16) {
		try {
			return cifra(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", chave16, null, publica.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @param publica a chave pública em {@link Util#arrayDeBytes2String(byte[])} */
	public void setPublica(String publica) {
		try {
			this.publica = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Util.string2ArrayDeBytes(publica)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Chave pública inválida.", e);
		}
	}

	public PublicKey getPublica() {
		return publica;
	}

	/** @return a assinatura do computador sobre esta chave, "" se pedida, null se nunca pedida */
	public String getAssinatura(int codigoComputador) {
		return dados.getProperty("assinatura." + codigoComputador);
	}

	public void setAssinatura(String assinatura, int codigoComputador) {
		dados.setProperty("assinatura." + codigoComputador, assinatura);
	}

	/** Grava a assinatura recebida; o computador deixa de ter pedido pendente. */
	public void gravarAssinatura(int codigoComputador) {
		dados.remove("pedido." + codigoComputador);
		Config.grava(arquivo, dados);
	}

	public void marcarPedidoDeChaves(int codigoComputador) {
		dados.setProperty("pedido." + codigoComputador, "sim");
		Config.grava(arquivo, dados);
	}

	public ArrayList<Integer> getListaComputadoresComPedidoDeAssinatura() {
		return codigos("pedido.");
	}

	public ArrayList<Integer> getListaComputadoresComAssinaturaDisponivel() {
		ArrayList<Integer> codigos = codigos("assinatura.");
		codigos.removeIf(codigo -> getAssinatura(codigo).isEmpty());
		return codigos;
	}

	/** @return se a assinatura guardada é a do servidor sobre esta chave pública */
	public boolean verificarAssinatura(PublicKey servidor, int codigoComputador) throws GeneralSecurityException {
		String guardada = getAssinatura(codigoComputador);
		if (guardada == null || guardada.trim().isEmpty()) {
			return false;
		}
		Signature assinatura = Signature.getInstance(ASSINATURA);
		assinatura.initVerify(servidor);
		assinatura.update(publica.getEncoded());
		return assinatura.verify(Util.string2ArrayDeBytes(guardada));
	}

	private ArrayList<Integer> codigos(String prefixo) {
		ArrayList<Integer> codigos = new ArrayList<>();
		for (String chave : dados.stringPropertyNames()) {
			if (chave.startsWith(prefixo)) {
				codigos.add(Integer.valueOf(chave.substring(prefixo.length())));
			}
		}
		Collections.sort(codigos);
		return codigos;
	}

	private static byte[] cifra(int modo, String algoritmo, String chave, byte[] iv, byte[] conteudo)
			throws GeneralSecurityException {
		Cipher cifra = Cipher.getInstance(algoritmo);
		SecretKeySpec chaveAes = new SecretKeySpec(Arrays.copyOf(chave.getBytes(StandardCharsets.UTF_8), 16), "AES");
		if (iv == null) {
			cifra.init(modo, chaveAes);
		} else {
			cifra.init(modo, chaveAes, new GCMParameterSpec(128, iv));
		}
		return cifra.doFinal(conteudo);
	}
}
