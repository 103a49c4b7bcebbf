/*
 * Sends a public-key activation request and, on success, writes a PDF request form next to the key
 * file. mandaChave posts the form parameters to "pedeAssinatura". When the reply's <resultado> is
 * "OK", in any case, the data, cpf, comprovante, nome and banco tags are combined with computador
 * details and the "chavePublica" parameter into HTML that Html2Pdf converts. Any other result, a
 * reply with no <resultado>, no reply at all, or an exception ends in an error dialog. Only the
 * success path returns true.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.http.PostToUrl;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.ViewUtil;
import br.org.mpf.pgr.asspa.html2pdf.Html2Pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Envia a chave pública para ativação e gera o formulário de pedido de ativação
 */
@Component
public class EnviarChave {
    private static final Logger log = LoggerFactory.getLogger(EnviarChave.class);
    /**
     * Used only to find the image folder passed to Util.getBrasao.
     */
    @Inject
    private Configurador configurador;
    /**
     * Performs the single form post; no files are attached.
     */
    @Inject
    private PostToUrl postToUrl;

    /**
     * Manda a chave por http
     * @param parametros - Parâmetros do form HTML
     * @param pathArquivoChaves - Caminho do arquivo de chaves; o formulário
     *            é salvo na mesma pasta
     * @param computador
     * @return Se enviou ou não.
     */
    public boolean mandaChave(ArrayList<String[]> parametros, String pathArquivoChaves, Computador computador) {
        // Set to true only just before the success return; every other path falls through to
        // return false.
        boolean retorno = false;
        // Also quoted in the connection error messages so support can check access to it.
        String servletUrl = "pedeAssinatura";
        // These are read before the try block, so a null computador throws to the caller instead
        // of reaching the catch below.
        String nomeOrgao = computador.getNome_orgao();
        String nomeComputador = computador.getNome_computador();
        String siglaOrgao = computador.getSigla_orgao();
        String email_suporte = computador.getEmail_suporte();
        String telefone_suporte = computador.getTelefone_suporte();
        try {
            String resposta = null;
            String resultado = null;
            // A null reply is handled by the last else branch as a failure to communicate.
            if ((resposta = postToUrl.post(computador, servletUrl, parametros, null)) != null) {
                if (resposta.indexOf("<resultado>") != -1) {
                    log.debug("Encontrado um <resultado> na resposta do servidor: " + resposta);
                    // Takes the text between the first <resultado> and </resultado>; for example,
                    // "<resultado> ok </resultado>" gives " ok ", which the trimmed,
                    // case-insensitive check below accepts.
                    resultado = resposta.trim().split("<resultado>")[1];
                    resultado = resultado.trim().split("</resultado>")[0];
                    if (resultado.trim().equalsIgnoreCase("OK")) {
                        // On OK, each of the five tags must be present; a missing one throws
                        // ArrayIndexOutOfBoundsException, which leads to the catch block's dialog
                        // and a false return.
                        String data = resposta.trim().split("<data>")[1];
                        data = data.trim().split("</data>")[0];
                        String cpf = resposta.trim().split("<cpf>")[1];
                        cpf = cpf.trim().split("</cpf>")[0];
                        String comprovante = resposta.trim().split("<comprovante>")[1];
                        comprovante = comprovante.trim().split("</comprovante>")[0];
                        // A space after each colon gives the renderer places to break the long
                        // comprovante text.
                        comprovante = comprovante.replace(":", ": ");
                        String nome = resposta.trim().split("<nome>")[1];
                        nome = nome.trim().split("</nome>")[0];
                        String banco = resposta.trim().split("<banco>")[1];
                        banco = banco.trim().split("</banco>")[0];
                        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><title>Comprovante</title></head><body>";
                        html += "<style type=\"text/css\">\n<!--\n"
                                + "h5 {\n"
                                + "\ttext-align: center;\n"
                                + "}\n"
                                + "h2 {\n"
                                + "\ttext-align: center;\n"
                                + "}\n"
                                + "p {\n"
                                + "\ttext-align: justify;\n"
                                + "}\n"
                                + "body,td,th {\n"
                                + "\tfont-family: Arial, Helvetica, sans-serif;\n"
                                + "\tfont-size: 12px;\n"
                                + "\ttext-align: justify;\n" + "}\n" + "-->\n" + "</style>";

                        // Takes the value of the first entry whose name is "chavePublica"; each
                        // entry is {name, value}. If there is none, the value stays null and the
                        // replace call further down throws NullPointerException, which the catch
                        // block handles.
                        String chavePublicaString = null;
                        for (int i = 0; i < parametros.size(); i++) {
                            if (parametros.get(i)[0].equals("chavePublica")) {
                                chavePublicaString = parametros.get(i)[1];
                                break;
                            }
                        }
                        // The image is embedded by file URL, so it must still exist when Html2Pdf
                        // renders the page.
                        File brasaoFile = Util.getBrasao(configurador.getPastaImagens().getAbsolutePath(), nomeComputador);

                        html += "<h5>" + "<img src=\"" + Util.fileToUrl(brasaoFile) + "\" width=\"100\" height=\"100\">" + "<br><br>" + nomeOrgao + " - " + siglaOrgao + "</h5>";
                        html += "<h5>Sistema de Investiga&ccedil;&atilde;o de Movimenta&ccedil;&atilde;o Banc&aacute;ria - SIMBA<br>M&oacute;dulo Transmissor</h5>";
                        html += "<H2>Pedido de Ativa&ccedil;&atilde;o de Chave de Acesso ao Transmissor de Dados de Afastamento de Sigilo Banc&aacute;rio</h2><br>";
                        html += "<p>Pelo presente, " + nome + " pede ativa&ccedil;&atilde;o das chaves de acesso para transmiss&atilde;o de dados de afastamento de sigilo banc&aacute;rio, de forma a atender &agrave; determina&ccedil;&atilde;o judicial.</p>";
                        html += "<p>Desta forma, pede que a chave p&uacute;blica enviada por meio digital, discriminada pelos dados abaixo, seja aprovada.</p>";

                        html += "<div align='left'>";

                        html += "<br><b>Computador: </b>" + nomeComputador;
                        html += "<br><br><b>CPF: </b>" + cpf;
                        html += "<br><b>Nome Completo: </b>" + nome;
                        html += "<br><b>Institui&ccedil;&atilde;o Financeira: </b>" + banco;
                        html += "<br><b>Data: </b>" + data;
                        html += "<br><b>Comprovante: </b><br>" + "<p align=\"center\">" + comprovante + "</p>";
                        html += "Declaro-me ciente da responsabilidade legal pela utiliza&ccedil;&atilde;o deste sistema e pela guarda da chave privada correspondente &agrave; chave p&uacute;blica abaixo:<br><br>";
                        html += "</div>";

                        html += chavePublicaString.replace(":", ": ");

                        html += "<div align='left'>";

                        // Leaves blank lines for a handwritten place, date and signature above the
                        // requester's name.
                        html += "<br><br>_____________________, _______ de ________________de 20____,<br>(local, data)<br><br><p align=\"center\">______________________________________<br>" + nome + "</p>";
                        html += "<br><br><br>Digitalize este documento assinado, bem como o CPF e o RG e envie para: " + email_suporte + "<br><br>";
                        // A support phone given as the literal text "null", in any case, is left
                        // out of the form.
                        if (!telefone_suporte.equalsIgnoreCase("null")) {
                            html += "Telefone: " + telefone_suporte;
                        }
                        html += "</div>";

                        // encerramento do html
                        html += "</body></html>";
                        String nomeArquivoSaida = "";
                        // String.split takes a regex, so a backslash separator must be escaped to
                        // split Windows paths; "/" needs no escaping.
                        String separador = (File.separator.equals("\\") ? "\\" + File.separator : File.separator);
                        String[] partesCaminho = pathArquivoChaves.split(separador);
                        // Keeps every path part except the last, the key file name, each followed
                        // by a separator; for example, "/a/b/chaves.key" splits into "", "a", "b",
                        // "chaves.key" and gives "/a/b/".
                        for (int i = 0; i < partesCaminho.length - 1; i++) {
                            nomeArquivoSaida += partesCaminho[i] + File.separator;
                        }
                        // Adds another separator before the name, so the example above becomes
                        // "/a/b//pedidoDeAprovacao" plus the <data> value, with colons turned into
                        // dots and spaces into underscores, plus ".pdf".
                        nomeArquivoSaida += File.separator + "pedidoDeAprovacao" + resposta.split("<data>")[1].split("</data>")[0].replaceAll(":", ".").replaceAll(" ", "_") + ".pdf";
                        // try-with-resources closes the stream even if the conversion fails; an
                        // existing file with the same name is overwritten.
                        try (OutputStream os = new FileOutputStream(nomeArquivoSaida)) {
                            Html2Pdf.convert(html, os);
                        }

                        StringBuilder msg = new StringBuilder();
                        msg.append("Sua chave foi enviada para ativação.<br> ");
                        msg.append("Foi salvo, na mesma pasta do arquivo de chaves, ");
                        msg.append("um formulário de pedido de ativação.");

                        ViewUtil.showInfoDialog(msg.toString());
                        retorno = true;
                        return retorno;
                    }
                    // Reached when <resultado> is present but not OK; the server's result text is
                    // shown as the error.
                    StringBuilder msg = new StringBuilder();
                    msg.append("Ocorreu um erro: ");
                    msg.append(resultado);
                    msg.append(". Será necessário gerar um novo arquivo de chaves.");

                    ViewUtil.showErrorDialog(msg.toString());
                } else {
                    // The reply came back without a <resultado> tag.
                    log.debug("Não foi encontrado um <resultado> na resposta do servidor " + servletUrl);
                    ViewUtil.showErrorDialog("Ocorreu um erro no envio das chaves ao servidor. Será necessário gerar um novo arquivo de chaves.");
                }
            } else {
                // No reply at all: the dialog points the user to network checks and lists the
                // support contacts from computador.
                StringBuilder msg = new StringBuilder();
                msg.append("Ocorreu um erro na solicitação de ativação.");
                msg.append("Entre em contato com o suporte de TI do seu setor para verificar configuração no ");
                msg.append("computador ou na rede que impeça a comunicação com o órgão requisitante do afastamento, ");
                msg.append("caso não resolva, entre em contato com o suporte técnico do órgão requisitante do ");
                msg.append("afastamento para verificar a comunicação com o endereço ");
                msg.append(servletUrl);
                msg.append("<br/>");
                msg.append("<br/><b>Órgão requisitantes: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
                msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
                msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
                msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
                msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");
                ViewUtil.showErrorDialog(msg.toString());
            }
        } catch (Exception e) {
            // Every exception gets the same advice dialog, including tag parsing failures on an OK
            // reply and PDF write errors; retorno is still false here.
            log.error("Erro ao enviar chave.", e);
            StringBuilder msg = new StringBuilder();
            msg.append("Entre em contato com o suporte de TI do seu setor para verificar configuração no ");
            msg.append("computador ou na rede que impeça a comunicação com o órgão requisitante do afastamento, ");
            msg.append("caso não resolva, entre em contato com o suporte técnico do órgão requisitante do ");
            msg.append("afastamento para verificar a comunicação com o endereço ");
            msg.append(servletUrl);
            msg.append("<br/>");
            msg.append("<br/><b>Órgão requisitantes: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
            msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
            msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
            msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
            msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");

            ViewUtil.showErrorDialog(msg.toString());
        }
        return retorno;
    }
}
