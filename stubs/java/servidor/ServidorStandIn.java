/*
 * Stand-in for the remote servers the Transmissor talks to: the central server (versions, list of
 * computers, notices) and, under it, each destination computer (its public key, access requests,
 * signatures, authentication codes and the upload of cases). Its data (versions, notices,
 * computers) comes from a properties file; its state (each computer's RSA pair, requests,
 * approvals, deliveries) is kept in a work folder. An operator approves pending requests at
 * /aprovar. It listens on the loopback address only.
 */
package servidor;

import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.util.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ServidorStandIn implements HttpHandler {

	/** A chave de 16 caracteres com que o cliente cifra a sua chave pública. */
	private static final String CHAVE_PROTOCOLO = "1234567890123456";
	private static final String ASSINATURA = "SHA256withRSA";

	private final Properties dados = new Properties();
	private final File pastaTrabalho;
	private final File arquivoEstado;
	private final Properties estado;
	private final Map<String, String> codigos = new HashMap<>();
	private final SecureRandom aleatorio = new SecureRandom();

	public ServidorStandIn(File arquivoDados, File pastaTrabalho) throws IOException {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(arquivoDados), StandardCharsets.UTF_8)) {
			dados.load(in);
		}
		this.pastaTrabalho = pastaTrabalho;
		pastaTrabalho.mkdirs();
		arquivoEstado = new File(pastaTrabalho, "estado.properties");
		estado = Config.carrega(arquivoEstado);
	}

	/** Uso: ServidorStandIn porta arquivo-de-dados pasta-de-trabalho */
	public static void main(String[] args) throws IOException {
		HttpServer servidor = iniciar(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Servidor em http://localhost:" + servidor.getAddress().getPort() + "/");
	}

	/** @param porta 0 escolhe uma porta livre */
	public static HttpServer iniciar(int porta, File arquivoDados, File pastaTrabalho) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", new ServidorStandIn(arquivoDados, pastaTrabalho));
		servidor.start();
		return servidor;
	}

	@Override
	public synchronized void handle(HttpExchange troca) throws IOException {
		try {
			String[] caminho = troca.getRequestURI().getPath().split("/");
			Map<String, String> parametros = new HashMap<>();
			leFormulario(troca.getRequestURI().getRawQuery(), parametros);
			Map<String, byte[]> arquivos = new HashMap<>();
			leCorpo(troca, parametros, arquivos);
			String resposta;
			if (caminho.length == 4 && caminho[1].equals("computador")) {
				resposta = computador(caminho[2], caminho[3], parametros, arquivos);
			} else {
				resposta = central(caminho.length == 2 ? caminho[1] : "", parametros, troca);
			}
			responde(troca, resposta == null ? 404 : 200, resposta == null ? "não encontrado" : resposta);
		} catch (Exception e) {
			e.printStackTrace();
			responde(troca, 500, String.valueOf(e));
		}
	}

	private String central(String servico, Map<String, String> parametros, HttpExchange troca) throws Exception {
		switch (servico) {
		case "versao":
			return dados.getProperty("versao." + parametros.get("programa"));
		case "mensagens":
			return dados.getProperty("mensagens", "");
		case "computadores":
			StringBuilder lista = new StringBuilder();
			for (String codigo : codigosComputadores()) {
				lista.append(codigo).append('\t').append(dados.getProperty("computador." + codigo).replace(';', '\t'))
						.append("\thttp://").append(troca.getRequestHeaders().getFirst("Host")).append("/computador/")
						.append(codigo).append("/\n");
			}
			return lista.toString();
		case "aprovar":
			int aprovados = 0;
			for (String chave : estado.stringPropertyNames()) {
				String[] partes = chave.split("\\.");
				if (partes[0].equals("pedido") && (parametros.get("computador") == null || parametros.get("computador").equals(partes[1]))) {
					byte[] cliente = Util.string2ArrayDeBytes(estado.getProperty(chave));
					estado.setProperty("assinatura." + partes[1] + "." + partes[2], assina(partes[1], cliente));
					estado.remove(chave);
					aprovados++;
				}
			}
			Config.grava(arquivoEstado, estado);
			return "aprovados: " + aprovados;
		default:
			return null;
		}
	}

	private String computador(String codigo, String servico, Map<String, String> p, Map<String, byte[]> arquivos) throws Exception {
		if (dados.getProperty("computador." + codigo) == null) {
			return null;
		}
		String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		byte[] cliente = p.containsKey("chavePublica") ? decifra(p.get("chavePublica")) : null;
		switch (servico) {
		case "Config":
			return "<valor>" + Util.arrayDeBytes2String(chaves(codigo).getPublic().getEncoded()) + "</valor>";
		case "buscaAssinatura":
			String assinatura = estado.getProperty("assinatura." + codigo + "." + id(decifra(p.get("chave"))));
			return "<resultado>" + (assinatura == null ? "indisponivel" : assinatura) + "</resultado>";
		case "pedeAssinatura":
			String[] campos = { p.get("nome"), p.get("cpf"), p.get("banco"), p.get("numbanco"), p.get("setor") };
			for (String campo : campos) {
				if (campo == null || campo.trim().isEmpty()) {
					return "<resultado>dados incompletos</resultado>";
				}
			}
			if (!p.get("cpf").replaceAll("[.\\-]", "").matches("\\d{11}")) {
				return "<resultado>CPF inválido</resultado>";
			}
			estado.setProperty("pedido." + codigo + "." + id(cliente), Util.arrayDeBytes2String(cliente));
			estado.setProperty("dados." + id(cliente), String.join(";", campos));
			Config.grava(arquivoEstado, estado);
			return "<resultado>OK</resultado><data>" + data + "</data><cpf>" + p.get("cpf") + "</cpf><nome>" + p.get("nome")
					+ "</nome><banco>" + p.get("banco") + "</banco><comprovante>"
					+ assina(codigo, (String.join(";", campos) + p.get("chavePublica")).getBytes(StandardCharsets.UTF_8))
					+ "</comprovante>";
		case "pedeCodigo":
			if (!confere(chaves(codigo).getPublic(), cliente, p.get("assinatura"))) {
				return "<erro>chave não autorizada neste computador</erro>";
			}
			String numero = String.valueOf(1000000 + aleatorio.nextInt(9000000));
			codigos.put(codigo + "." + id(cliente), numero);
			return "<numero>" + numero + "</numero>";
		case "upload":
			return upload(codigo, cliente, p, arquivos, data);
		default:
			return null;
		}
	}

	private String upload(String codigo, byte[] cliente, Map<String, String> p, Map<String, byte[]> arquivos, String data) throws Exception {
		if (cliente == null || !confere(chaves(codigo).getPublic(), cliente, p.get("assinatura"))) {
			return "<erro>chave não autorizada neste computador</erro>";
		}
		PublicKey chaveCliente = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(cliente));
		String numero = codigos.remove(codigo + "." + id(cliente));
		if (numero == null || !confere(chaveCliente, numero.getBytes(), p.get("codigo"))) {
			return "<erro>código de autenticação inválido</erro>";
		}
		String nomeZip = null;
		for (String nome : arquivos.keySet()) {
			if (nome.endsWith(".zip") && arquivos.containsKey(nome + ".hash")) {
				nomeZip = nome;
			}
		}
		if (nomeZip == null) {
			return "<erro>faltam o arquivo zip e o seu hash</erro>";
		}
		Properties hash = new Properties();
		hash.load(new ByteArrayInputStream(arquivos.get(nomeZip + ".hash")));
		String valorHash = hash.getProperty("hash", "");
		if (!confere(chaveCliente, valorHash.getBytes(StandardCharsets.ISO_8859_1), hash.getProperty("assinaturaDoHash"))) {
			return "<erro>assinatura do hash inválida</erro>";
		}
		byte[] zip = arquivos.get(nomeZip);
		if (!HexFormat.of().formatHex(sha256(zip)).equalsIgnoreCase(valorHash.trim())) {
			return "<erro>o arquivo " + nomeZip + " não confere com o seu hash</erro>";
		}
		int entrega = Integer.parseInt(estado.getProperty("entregas." + codigo, "0")) + 1;
		estado.setProperty("entregas." + codigo, String.valueOf(entrega));
		Config.grava(arquivoEstado, estado);
		File pasta = new File(pastaTrabalho, "entregas/" + codigo + "/" + entrega);
		pasta.mkdirs();
		StringBuilder entregues = new StringBuilder();
		for (Map.Entry<String, byte[]> arquivo : arquivos.entrySet()) {
			Files.write(new File(pasta, arquivo.getKey()).toPath(), arquivo.getValue());
		}
		try (ZipInputStream entradas = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entrada; (entrada = entradas.getNextEntry()) != null;) {
				byte[] conteudo = entradas.readAllBytes();
				String texto = new String(conteudo, StandardCharsets.ISO_8859_1);
				long linhas = texto.isEmpty() ? 0 : texto.split("\n", -1).length - (texto.endsWith("\n") ? 1 : 0);
				entregues.append("<arquivo><nm_arquivo>").append(entrada.getName()).append("</nm_arquivo><tam_arquivo>")
						.append(linhas).append("</tam_arquivo><hash_arquivo>").append(HexFormat.of().formatHex(sha256(conteudo)))
						.append("</hash_arquivo></arquivo>");
			}
		}
		String[] solicitante = estado.getProperty("dados." + id(cliente), ";;;;").split(";", -1);
		return "<entrega>" + entrega + "</entrega><data>" + data + "</data><setor>" + solicitante[4] + "</setor><numbanco>"
				+ solicitante[3] + "</numbanco><banco>" + solicitante[2] + "</banco><bancoatend>" + solicitante[2]
				+ "</bancoatend><caso>" + nomeZip.substring(0, nomeZip.length() - 4) + "</caso><listaArquivos>" + nomeZip + ", "
				+ nomeZip + ".hash</listaArquivos><assinatura>" + assina(codigo, valorHash.getBytes(StandardCharsets.ISO_8859_1))
				+ "</assinatura><arquivos_entregues>" + entregues + "</arquivos_entregues>";
	}

	private List<String> codigosComputadores() {
		List<String> codigos = new ArrayList<>();
		for (String chave : dados.stringPropertyNames()) {
			if (chave.startsWith("computador.")) {
				codigos.add(chave.substring("computador.".length()));
			}
		}
		codigos.sort(null);
		return codigos;
	}

	/** O par de chaves do computador, criado no primeiro uso e guardado no estado. */
	private KeyPair chaves(String codigo) throws GeneralSecurityException {
		if (estado.getProperty("privada." + codigo) == null) {
			KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
			gerador.initialize(2048);
			KeyPair par = gerador.generateKeyPair();
			estado.setProperty("privada." + codigo, Util.arrayDeBytes2String(par.getPrivate().getEncoded()));
			estado.setProperty("publica." + codigo, Util.arrayDeBytes2String(par.getPublic().getEncoded()));
			Config.grava(arquivoEstado, estado);
		}
		KeyFactory fabrica = KeyFactory.getInstance("RSA");
		return new KeyPair(
				fabrica.generatePublic(new X509EncodedKeySpec(Util.string2ArrayDeBytes(estado.getProperty("publica." + codigo)))),
				fabrica.generatePrivate(new PKCS8EncodedKeySpec(Util.string2ArrayDeBytes(estado.getProperty("privada." + codigo)))));
	}

	private String assina(String codigo, byte[] conteudo) throws GeneralSecurityException {
		PrivateKey privada = chaves(codigo).getPrivate();
		Signature assinatura = Signature.getInstance(ASSINATURA);
		assinatura.initSign(privada);
		assinatura.update(conteudo);
		return Util.arrayDeBytes2String(assinatura.sign());
	}

	private static boolean confere(PublicKey chave, byte[] conteudo, String assinaturaHex) {
		try {
			Signature assinatura = Signature.getInstance(ASSINATURA);
			assinatura.initVerify(chave);
			assinatura.update(conteudo);
			return assinatura.verify(Util.string2ArrayDeBytes(assinaturaHex));
		} catch (Exception e) {
			return false;
		}
	}

	/** @return a chave pública X.509 do cliente, que ele mandou cifrada com a chave do protocolo */
	private static byte[] decifra(String chavePublica) throws GeneralSecurityException {
		Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cifra.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE_PROTOCOLO.getBytes(StandardCharsets.UTF_8), "AES"));
		return cifra.doFinal(Util.string2ArrayDeBytes(chavePublica));
	}

	private static String id(byte[] chaveCliente) throws GeneralSecurityException {
		return HexFormat.of().formatHex(sha256(chaveCliente)).substring(0, 16);
	}

	private static byte[] sha256(byte[] conteudo) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(conteudo);
	}

	private static void leFormulario(String texto, Map<String, String> parametros) {
		if (texto != null && !texto.isEmpty()) {
			for (String par : texto.split("&")) {
				String[] nomeValor = par.split("=", 2);
				parametros.put(URLDecoder.decode(nomeValor[0], StandardCharsets.UTF_8),
						nomeValor.length > 1 ? URLDecoder.decode(nomeValor[1], StandardCharsets.UTF_8) : "");
			}
		}
	}

	/** Lê um corpo urlencoded, ou multipart: os campos vão aos parâmetros, os arquivos pelo nome. */
	private static void leCorpo(HttpExchange troca, Map<String, String> parametros, Map<String, byte[]> arquivos) throws IOException {
		String tipo = String.valueOf(troca.getRequestHeaders().getFirst("Content-Type"));
		String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!tipo.startsWith("multipart/form-data")) {
			leFormulario(corpo, parametros);
			return;
		}
		String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + "boundary=".length());
		Pattern nome = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
		for (String parte : corpo.split(Pattern.quote(limite))) {
			int inicio = parte.indexOf("\r\n\r\n");
			Matcher cabecalho = nome.matcher(inicio < 0 ? "" : parte.substring(0, inicio));
			if (cabecalho.find()) {
				byte[] valor = parte.substring(inicio + 4, parte.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (cabecalho.group(3) != null) {
					arquivos.put(new File(cabecalho.group(3)).getName(), valor);
				} else {
					parametros.put(cabecalho.group(1), new String(valor, StandardCharsets.UTF_8));
				}
			}
		}
	}

	private static void responde(HttpExchange troca, int estadoHttp, String texto) throws IOException {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		troca.sendResponseHeaders(estadoHttp, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
